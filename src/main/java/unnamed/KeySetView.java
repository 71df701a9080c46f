/*
 * Live view of a HashArrayMap's keys: size, iteration by index, contains and remove all go to the
 * map. IndexIterator walks any of the map's views by entry index.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class KeySetView extends AbstractSet {
    public final HashArrayMap map;

    public KeySetView(HashArrayMap map) {
        this.map = map;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean remove(Object key) {
        int index = map.indexOfKey(key);
        if (index < 0) return false;
        map.removeAt(index);
        return true;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Iterator iterator() {
        return new IndexIterator(map) {
            @Override
            Object get(int index) {
                return map.keyAt(index);
            }
        };
    }

    /** Iterates entries 0 to size-1; remove drops the last returned entry from the map. */
    abstract static class IndexIterator implements Iterator {
        final HashArrayMap map;
        int index;
        boolean canRemove;

        IndexIterator(HashArrayMap map) {
            this.map = map;
        }

        abstract Object get(int index);

        @Override
        public boolean hasNext() {
            return index < map.size();
        }

        @Override
        public Object next() {
            if (!hasNext()) throw new NoSuchElementException();
            canRemove = true;
            return get(index++);
        }

        @Override
        public void remove() {
            if (!canRemove) throw new IllegalStateException();
            canRemove = false;
            map.removeAt(--index);
        }
    }
}
