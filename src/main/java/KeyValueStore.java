/**
 * Maps int keys to objects by keeping two parallel lists, an IntStack of keys and an ObjectList of
 * values, where the same index holds one entry. Lookups scan from the end, so the most recently
 * put entry for a key wins. open must run before any other call, and close discards both lists.
 */
public final class KeyValueStore {

    ObjectList values;
    IntStack keys;

    public final void open() {
        this.values = new ObjectList((byte) 0);
        this.values.allocate();
        this.keys = new IntStack((byte) 0);
        this.keys.clear();
    }

    public final void close() {
        this.keys.elements = null;
        this.keys = null;
        this.values.releaseItems();
        this.values = null;
    }

    public final void removeByKey(int key) {
        // removes only the last entry with this key
        int idx;
        {
            Object result = null;
            int found = -1;
            idx = this.keys.size - 1;
            while (result == null && idx >= 0) {
                if (this.keys.get(idx) == key) {
                    result = this.values.get(idx);
                    found = idx;
                }
                idx--;
            }
            this.keys.removeAt(found);
            this.values.remove(found);
        }
    }

    public final void put(int key, Object value) {
        // Both lists are pushed together so a key and its value always share an index.
        this.keys.push(key);
        this.values.push(value);
    }

    public final boolean containsKey(int handle) {
        if (this.get(handle) != null) {
            return true;
        }
        return false;
    }

    public final Object get(int key) {
        Object result = null;
        int i = this.keys.size - 1;
        // A null value counts as not found, so the scan goes on to earlier entries; containsKey
        // relies on this.
        while (result == null && i >= 0) {
            if (this.keys.get(i) == key) {
                result = this.values.get(i);
            }
            i--;
        }
        return result;
    }

    public final void removeAllByKey(int key) {
        // Scanning backward means each removal shifts only indices that were already visited.
        for (int idx = this.keys.size - 1; idx >= 0; idx--) {
            if (this.keys.get(idx) == key) {
                this.values.remove(idx);
                this.keys.removeAt(idx);
            }
        }
    }
}
