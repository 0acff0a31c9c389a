/*
 * A growable list of primitive ints, backed by an int array and a size count, with int-typed
 * methods such as addInt, getInt, setInt, removeInt and the sorted inserts alongside the List
 * interface. Object-based getters box their values as Integer on the way out. Every Object passed
 * in becomes 0 through the private getInt(Object), so add(Object), set, indexOf and contains treat
 * any argument as 0. ensureCapacity grows the array by about half again, and serialization writes
 * the capacity and then the live elements by hand.
 */
package com.velvevo.s.fw.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HIntArrayList extends AbstractList implements List, Cloneable, Serializable {

    private static final long serialVersionUID = 4650048595246024244L;
	
    /**
     * Transient because writeObject and readObject stream it manually. Only slots below size hold
     * elements.
     */
    private transient int[]     elementData;
    private int                 size;



    public HIntArrayList() {
        this(10);
    }

    public HIntArrayList(int initialCapacity) {
        super();
        this.elementData = new int[initialCapacity];
    }

    public HIntArrayList(Collection c) {
        // Capacity is set 10% above the collection size, so 20 elements give 22. An empty
        // collection gives capacity 0, and the first add grows it to 1.
        elementData = new int[c.size() * 110 / 100];
        addAll(c);
    }

    /**
     * Shifts the tail one slot right before writing, so inserting at index == size appends.
     */
    public void add(int index, Object element) {
        if (index > size || index < 0) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        ensureCapacity(size + 1);
        System.arraycopy(elementData, index, elementData, index + 1, size - index);
        this.elementData[index] = this.getInt(element);
        size++;
    }

    public boolean add(Object o) {
        ensureCapacity(size + 1);
        elementData[size++] = this.getInt(o);
        return true;
    }

    /**
     * The tail moves right by numNew first, then exactly c.size() values fill the gap, each
     * converted to 0 by getInt(Object).
     */
    public boolean addAll(int index, Collection c) {
        if (index > size || index < 0) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        int numNew = c.size();
        ensureCapacity(size + numNew);
        int numMoved = size - index;
        if (numMoved > 0) System.arraycopy(elementData, index, elementData, index + numNew, numMoved);
        Iterator e = c.iterator();
        for (int i = 0; i < numNew; ++i) {
            this.elementData[index++] = this.getInt(e.next());
        }
        size += numNew;
        return numNew != 0;
    }

    /**
     * modCount is raised here and again in ensureCapacity, which is enough for iterators from
     * AbstractList to detect the change.
     */
    public boolean addAll(Collection c) {
        modCount++;
        int numNew = c.size();
        ensureCapacity(size + numNew);
        Iterator e = c.iterator();
        for (int i = 0; i < numNew; ++i) {
            this.elementData[size++] = this.getInt(e.next());
        }
        return numNew != 0;
    }

    public boolean addInt(int o) {
        ensureCapacity(size + 1);
        elementData[size++] = o;
        return true;
    }

    public void addInt(int index, int element) {
        if (index > size || index < 0) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        ensureCapacity(size + 1);
        System.arraycopy(elementData, index, elementData, index + 1, size - index);
        this.elementData[index] = element;
        size++;
    }

    /**
     * Assumes the list is sorted ascending. The value goes before the first element greater than
     * or equal to it, so it lands ahead of equal ones. Example: [1,3,5] with 3 gives index 1 and
     * [1,3,3,5], and 7 is appended at index 3.
     */
    public int insertInOrder(int element) {
        for (int i = 0; i < size; i++) {
            if (this.elementData[i] >= element) {
                addInt(i, element);
                return i;
            }
        }
        addInt(element);
        return size - 1;
    }

    /**
     * Like insertInOrder, but returns -1 and leaves the list unchanged when the value is already
     * present. Example: [1,3,5] with 3 gives -1, and with 4 gives index 2.
     */
    public int insertDistinctInOrder(int element) {
        for (int i = 0; i < size; i++) {
            if (this.elementData[i] > element) {
                addInt(i, element);
                return i;
            }
            if (this.elementData[i] == element) return -1;
        }
        addInt(element);
        return size - 1;
    }

    /**
     * Only resets size. Old values stay in the array but are out of reach, because every access is
     * checked against size.
     */
    public void clear() {
        modCount++;
        size = 0;
    }

    /**
     * The clone's array is trimmed to the live size, so its capacity equals size, and its modCount
     * starts again at 0.
     */
    public Object clone() {
        try {
            HIntArrayList v = (HIntArrayList) super.clone();
            v.elementData = new int[size];
            System.arraycopy(elementData, 0, v.elementData, 0, size);
            v.modCount = 0;
            return v;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    public boolean containsInt(int o) {
        return indexOfInt(o) >= 0;
    }

    /**
     * Raises modCount even when no growth is needed. Growth example: capacity 10 needing 11
     * becomes 16, and capacity 0 becomes 1. When 1.5x is still too small, minCapacity is used as
     * is.
     */
    public void ensureCapacity(int minCapacity) {
        modCount++;
        int oldCapacity = elementData.length;
        if (minCapacity > oldCapacity) {
            int[] oldData = elementData;
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) newCapacity = minCapacity;
            elementData = new int[newCapacity];
            System.arraycopy(oldData, 0, elementData, 0, size);
        }
    }

    public Object get(int index) {
        RangeCheck(index);
        return new Integer(elementData[index]);
    }

    public int getInt(int index) {
        RangeCheck(index);
        return elementData[index];
    }

    // Objects are not converted: every object maps to 0
    private int getInt(Object o) {
        return 0;
    }

    /**
     * Because the argument always converts to 0, this finds the first 0 element, not the given
     * object.
     */
    public int indexOf(Object o) {
        int elem = getInt(o);
        for (int i = 0; i < size; i++)
            if (elem == elementData[i]) return i;
        return -1;
    }

    public int indexOfInt(int elem) {
        for (int i = 0; i < size; i++)
            if (elem == elementData[i]) return i;
        return -1;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int lastIndexOf(Object o) {
        int elem = getInt(o);
        for (int i = size - 1; i >= 0; i--)
            if (elem == elementData[i]) return i;
        return -1;
    }

    /**
     * Checks against size, not capacity, so slots past the last element are unreachable through
     * get, set and remove.
     */
    private void RangeCheck(int index) {
        if (index >= size || index < 0) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }

    /**
     * Must read in the order writeObject wrote: size comes back through defaultReadObject, then
     * the saved capacity, then size ints.
     */
    private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        elementData = new int[s.readInt()];
        for (int i = 0; i < size; i++)
            elementData[i] = s.readInt();
    }

    public Object remove(int index) {
        RangeCheck(index);
        modCount++;
        int oldValue = elementData[index];
        int numMoved = size - index - 1;
        if (numMoved > 0) System.arraycopy(elementData, index + 1, elementData, index, numMoved);
        // The vacated last slot is zeroed after the tail shifts left by one.
        elementData[--size] = 0;
        return new Integer(oldValue);
    }

    public int removeInt(int index) {
        RangeCheck(index);
        modCount++;
        int oldValue = elementData[index];
        int numMoved = size - index - 1;
        if (numMoved > 0) System.arraycopy(elementData, index + 1, elementData, index, numMoved);
        elementData[--size] = 0;
        return oldValue;
    }

    /**
     * Shifts the tail down over the removed range, then zeroes the freed slots at the end.
     * Example: size 6 with range [1,3) moves indices 3 to 5 onto 1 to 3, then clears slots 5 and
     * 4, leaving size 4.
     */
    protected void removeRange(int fromIndex, int toIndex) {
        modCount++;
        int numMoved = size - toIndex;
        System.arraycopy(elementData, toIndex, elementData, fromIndex, numMoved);
        int newSize = size - (toIndex - fromIndex);
        while (size != newSize)
            elementData[--size] = 0;
    }

    public Object set(int index, Object element) {
        RangeCheck(index);
        int oldValue = elementData[index];
        elementData[index] = this.getInt(element);
        return new Integer(oldValue);
    }

    public int setInt(int index, int element) {
        RangeCheck(index);
        int oldValue = elementData[index];
        elementData[index] = element;
        return oldValue;
    }

    public int size() {
        return size;
    }

    public Object[] toArray() {
        Integer[] result = new Integer[size];
        for (int i = 0; i < size; i++)
            result[i] = new Integer(elementData[i]);
        return result;
    }

    /**
     * A too-small array is replaced by a new one of the same component type. A String component
     * receives decimal text and any other receives Integer, so a component type that cannot hold
     * Integer throws ArrayStoreException. A larger array gets null just after the last element.
     */
    public Object[] toArray(Object a[]) {
        if (a.length < size) a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
        if (a.getClass().getComponentType() == String.class) {
            for (int i = 0; i < size; i++)
                a[i] = Integer.toString(elementData[i]);
        } else {
            for (int i = 0; i < size; i++)
                a[i] = new Integer(elementData[i]);
        }
        if (a.length > size) a[size] = null;
        return a;
    }

    /**
     * Returns a copy sized to the list, so changing it does not affect the list.
     */
    public int[] toArrayInt() {
        int[] lRetour = new int[size];
        System.arraycopy(elementData, 0, lRetour, 0, size);
        return lRetour;
    }

    public void trimToSize() {
        modCount++;
        int oldCapacity = elementData.length;
        if (size < oldCapacity) {
            int oldData[] = elementData;
            elementData = new int[size];
            System.arraycopy(oldData, 0, elementData, 0, size);
        }
    }

    /**
     * Writes the array capacity, not the size, ahead of the elements, so a deserialized list keeps
     * its spare room.
     */
    private synchronized void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeInt(elementData.length);
        for (int i = 0; i < size; i++)
            s.writeInt(elementData[i]);
    }
}
