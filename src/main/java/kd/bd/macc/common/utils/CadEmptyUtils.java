/*
 * Null-or-empty checks for collections, maps, text and ids.
 */
package kd.bd.macc.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(String value) {
        // Whitespace-only text such as "  " counts as empty because of the trim.
        return value == null || value.trim().isEmpty();
    }

    /** An id of 0 counts as empty. */
    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }
}
