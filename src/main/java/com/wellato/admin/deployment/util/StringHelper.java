/*
 * Joins strings with one separator between items and a different separator before the last item.
 */
package com.wellato.admin.deployment.util;

import java.util.Collection;

public final class StringHelper {
    /**
     * For a, b, c with ", " and " and " the result is a, b and c; one part gives just that part,
     * and no parts give an empty string.
     */
    public static String join(final Collection<String> parts, final String separator, final String specialLastSeparator) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String part : parts) {
            boolean isFirst = i == 0;
            boolean isLast = (parts.size() - i) == 1;
            if (!isFirst && !isLast) {
                sb.append(separator);
            }
            if (!isFirst && isLast) {
                sb.append(specialLastSeparator);
            }
            sb.append(part);
            ++i;
        }
        return sb.toString();
    }

    private StringHelper() {
    }

}
