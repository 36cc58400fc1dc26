package unnamed;

/**
 * A growable list; size is public so callers can loop without a method call.
 */
public final class ItemList {

    private Object[] items = new Object[INITIAL_CAPACITY];
    public int size;

    public void add(Object item) {
        if (size == items.length) {
            // Capacity doubles when full: 8, 16, 32 and so on.
            Object[] grown = new Object[size << 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public Object get(int index) {
        return items[index];
    }

    public void toArray(Object[] target) {
        // target must hold at least size items; entries past size are left as they were.
        System.arraycopy(items, 0, target, 0, size);
    }

    private static final int INITIAL_CAPACITY = 8;
}
