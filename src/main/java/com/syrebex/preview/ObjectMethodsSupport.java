/*
 * Builds record-style hash codes and text descriptions from an owner class and an array of
 * component values, with the field names given as one semicolon-separated string.
 */
package com.syrebex.preview;

import java.util.Arrays;

/**
 * Static helpers for record-style hashCode and toString.
 */
public final class ObjectMethodsSupport {
    public static int hashRecord(Class<?> owner, Object[] values) {
        return Arrays.hashCode(values) * 31 + owner.hashCode();
    }

    public static String describeRecord(Object[] values, Class<?> owner, String names) {
        // Names "id;title" with values {7, "x"} give "Owner[id=7, title=x]"; an empty names string
        // gives "Owner[]".
        String[] fieldNames = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder description = new StringBuilder()
                .append(owner.getSimpleName())
                .append('[');
        for (int index = 0; index < fieldNames.length; index++) {
            description.append(fieldNames[index]).append('=').append(values[index]);
            if (index != fieldNames.length - 1) {
                description.append(", ");
            }
        }
        return description.append(']').toString();
    }
}
