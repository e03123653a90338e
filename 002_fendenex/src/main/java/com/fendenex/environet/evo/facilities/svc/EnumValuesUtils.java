package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the enumerated range of an ENUM point, written as comma separated ordinal=tag pairs, e.g.
 * "0=Off,1=On,2=Auto".
 */
public class EnumValuesUtils {

    /**
     * The pairs in the order written. A null or blank range gives an empty map; an ordinal that is
     * not an integer or repeats, or a missing or blank tag, throws InvalidParameterException.
     */
    public static Map<Integer, String> getEnumValuesMap(String enumValues) {
        Map<Integer, String> enumValuesMap = new LinkedHashMap<>();
        if (enumValues == null || enumValues.trim().isEmpty()) {
            return enumValuesMap;
        }
        // split drops trailing empty strings, so "0=Off," passes, but an empty pair as in
        // "0=Off,,1=On" has no '=' and throws.
        for (String pair : enumValues.split(",")) {
            // The limit of 2 keeps any further '=' in the tag: "1=a=b" gives tag "a=b".
            String[] parts = pair.split("=", 2);
            if (parts.length != 2 || parts[1].trim().isEmpty()) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE, enumValues);
            }
            Integer ordinal;
            try {
                // Trimmed and parsed, so "-1" is allowed and "01" counts as ordinal 1.
                ordinal = Integer.valueOf(parts[0].trim());
            } catch (NumberFormatException e) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE, enumValues);
            }
            // put returns the earlier tag when an ordinal repeats, e.g. "1=A, 01=B" fails because
            // both parse to 1.
            if (enumValuesMap.put(ordinal, parts[1].trim()) != null) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE, enumValues);
            }
        }
        return enumValuesMap;
    }
}
