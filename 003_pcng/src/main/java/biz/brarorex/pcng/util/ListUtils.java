package biz.brarorex.pcng.util;

import java.util.Collections;
import java.util.List;

/**
 * Utilities for list handling
 */
public final class ListUtils {

    /**
     * Apply an offset and limit to an array list - assumes list is valid and not null
     *
     * @param list   list to operate on
     * @param offset positive is offset start into the list
     * @param limit  positive for the number of items to return
     * @return list containing only the items requested via the offset and limit
     */
    public static <T> List<T> applyOffsetAndLimit(final List<T> list, final int offset, final int limit) {
        // When both are non-positive the same list instance is returned, not a copy.
        if (isUnlimitedOffsetAndLimit(offset, limit)) {
            return list;
        }

        // Set up lower bound index...
        final int lower = Math.max(offset, 0);

        // Set up upper bound index...
        int upper = 0;
        // With no limit the rest of the list is taken, e.g. size 10 and offset 3 give indices 3 to
        // 10.
        if (limit <= 0) {
            // Absent or indeterminate limit... upper is lower + list size
            upper = lower + list.size();
        } else {
            // Definite limit, so upper is lower + limit
            upper = lower + limit;
        }

        // Set up the upper bound wrt the size of list
        if (upper > list.size()) {
            // Clamped to the list, e.g. size 10, offset 8 and limit 5 give indices 8 to 10.
            upper = list.size();
        }

        // Check lower/upper are ok... for what we're doing here
        if (upper <= lower) {
            // An offset at or past the end gives an immutable empty list.
            return Collections.emptyList();
        }

        // All good, so do the apply.
        return list.subList(lower, upper);
    }

    /**
     * If limit/offset are not both set (indeterminate) treat as unlimited
     *
     * @param offset the offset
     * @param limit  the limit
     * @return true if neither offset nor limit are defined (indeterminate)
     */
    public static boolean isUnlimitedOffsetAndLimit(final int offset, final int limit) {
        return offset <= 0 && limit <= 0;
    }

    private ListUtils() {
    }
}
