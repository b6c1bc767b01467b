/*
 * Walks an array in index order as an Enumeration; the length is captured at construction, and
 * nextElement advances the index before reading, returning null once the array is exhausted.
 */
package app.browser;

import java.util.Enumeration;

public final class ArrayEnumeration implements Enumeration {

    private final Object[] items;
    private final int count;
    private int index;

    public ArrayEnumeration(Object[] objects) {
        this.items = objects;
        this.count = this.items.length;
        this.index = 0;
    }

    public final boolean hasMoreElements() {
        if (index < count)
            return true;
        return false;
    }

    public final Object nextElement() {
        this.index++;
        if (this.index <= count)
            return this.items[this.index - 1];
        return null;
    }
}
