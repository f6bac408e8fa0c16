// Stand-in for the host platform: a filter condition, as rows of field, compare type and value.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private final List<List<String>> filterRow = new ArrayList<>();

    public void addFilterRow(String fieldName, String compareType, String value) {
        filterRow.add(List.of(fieldName, compareType, value));
    }
}
