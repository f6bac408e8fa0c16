package kd.bd.macc.common.helper;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;

/**
 * 核算主键
 */
public class CalcKeyHelper {

    private static final List<String> DIMENSIONS = List.of("material", "auxproperty", "configuredcode");

    /**
     * The key of the dimensions: material, auxproperty and configuredcode, then the further ones
     * named; with emptyAsZero an empty value is written as 0.
     */
    public static CalcKey getCalcKey(Map<String, Object> dimensions, List<String> otherDimensions, boolean emptyAsZero) {
        // Material, auxproperty and configuredcode always come first, joined by "@". For example,
        // material 5 with nothing else gives "5@0@0" with emptyAsZero and "5@@" without it.
        StringJoiner keycol = new StringJoiner("@");
        // A dimension missing from the map counts as empty. otherDimensions must not be null.
        Stream.concat(DIMENSIONS.stream(), otherDimensions.stream()).map(dimensions::get)
                .forEach(value -> keycol.add(value == null || "".equals(value) ? (emptyAsZero ? "0" : "") : value.toString()));
        return new CalcKey(keycol.toString());
    }

    public record CalcKey(String keycol) {
        public String getKeycol() {
            return keycol;
        }
    }
}
