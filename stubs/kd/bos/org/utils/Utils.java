// Stand-in for the host platform: list checks.
package kd.bos.org.utils;

import java.util.List;

public class Utils {
    public static boolean isListEmpty(List<?> value) {
        return value == null || value.isEmpty();
    }
}
