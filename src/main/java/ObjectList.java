/**
 * Growable list of objects.
 */
public final class ObjectList {

    // <editor-fold defaultstate="collapsed" desc="properties, atributos">
    /**
     * Current data elements container.
     */
    private Object[] items;
    /**
     * Number of elements that is currently in the dynamic list.
     */
    int size;
    /**
     * Number of items required to increase at the next if it is necessary to
     * require bigger capacity.
     */
    private int growStep = 5;
    /**
     * Current capacity of the list.
     */
    private int capacity = growStep;

    private final boolean isValidIndex(int i) {
        if (i < 0 || i > size - 1) {
            return false;
        }
        return true;
    }

    final void releaseItems() {
        GameCore.clearArray(items);
        items = null;
    }

    final void allocate() {
        releaseItems();
        items = new Object[capacity];
        size = 0;
    }

    //======================CONSTRUCTORES========================
    /**
     *
     * @param useStaticSize
     */
    public ObjectList(byte useStaticSize) {
        // Keeps the field defaults: capacity 5, growing five items at a time.
        allocate();
    }

    /**
     * Starts with capacity 1 and grows one item at a time.
     */
    public ObjectList() {
        capacity = 1;
        growStep = 1;
        allocate();
    }
    // </editor-fold>

    /**
     * Add object at the end of the list, without the need to indicate the
     * position.
     *
     * @param data
     */
    public final void push(Object data) {
        // Reallocating resets size to 0, so an empty or missing array drops any previous count
        // before this item is added.
        if (items == null || items.length <= 0) {
            allocate();
        }
        size++;
        int itemQuantity = size;
        ObjectList list = this;
        if (list.items == null) {
            list.allocate();
        }
        // Grows once the new item fills the last slot; with capacity 1 and step 1, the first push
        // grows the array to 2.
        if (itemQuantity > list.items.length - 1) {
            int newArrayCapacity = list.items.length + list.growStep;
            while (newArrayCapacity < itemQuantity) {
                newArrayCapacity += list.growStep;
            }
            Object[] augmentedArray = new Object[newArrayCapacity];
            // Copies the old items into the bigger array.
            GameCore.copyObjects(list.items, augmentedArray);
            list.items = null;
            list.items = augmentedArray;
        }
        // Writes after any growth, so items here is the array that holds the new size.
        items[size - 1] = data;
    }

    /**
     * Retrieve object from the list of a specified position.
     *
     * @param index Item position
     * @return Current item at specified location
     */
    public final Object get(int index) {
        // Out-of-range indexes, including any index on an empty list, return null.
        if (!isValidIndex(index)) {
            return null;
        }
        return items[index];
    }

    /**
     * To obtain the last object added to the list without affecting.
     *
     * @return the last datum added to list
     */
    public final Object peek() {
        if (!isValidIndex(size - 1)) {
            return null;
        }
        return items[size - 1];
    }

    /**
     * Remove an object from a specified position.
     *
     * @param index Index of elements from a specified location
     */
    public final void remove(int index) {
        if (!isValidIndex(index)) {
            return;
        }
        if (index == size - 1) {
            ObjectList list = this;
            if (list.size > 0) {
                list.items[list.size - 1] = null;
                list.size--;
            }
            return;
        }
        items[index] = null;
        // Shifts the items after index one place left; removing index 1 of 4 moves items 2 and 3
        // into slots 1 and 2.
        GameCore.copyArray(items, index + 1, items, index, size - (index + 1));
        // Clears the now-duplicated last slot before shrinking size.
        items[size - 1] = null;
        size--;
    }
}
