/*
 * A set made with a capacity, keeping the order items were added in.
 */
package unnamed;

import java.util.LinkedHashSet;

public final class CompactSet extends LinkedHashSet<Object> {
    public CompactSet(int capacity) {
        super(capacity);
    }
}
