/*
 * Live view of a HashArrayMap's entries: size, iteration by index, contains and remove go to the
 * map, and an entry's setValue writes through setValueAt.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

public final class EntrySetView extends AbstractSet {
    public final HashArrayMap map;

    public EntrySetView(HashArrayMap map) {
        this.map = map;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object o) {
        if (!(o instanceof Map.Entry)) return false;
        Map.Entry e = (Map.Entry) o;
        int index = map.indexOfKey(e.getKey());
        // An entry counts only when its key is present and the stored value equals its value under
        // objectsEqual, so a null value matches only a stored null.
        return index >= 0 && ArrayMapUtils.objectsEqual(map.valueAt(index), e.getValue());
    }

    @Override
    public boolean remove(Object o) {
        // Hands key and value together to the map's two-argument remove, so the map decides
        // whether the pair matches instead of dropping the key alone.
        return o instanceof Map.Entry && map.remove(((Map.Entry) o).getKey(), ((Map.Entry) o).getValue());
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Iterator iterator() {
        return new KeySetView.IndexIterator(map) {
            @Override
            Object get(int index) {
                // Builds a fresh entry from the key and value read at this moment; later changes
                // to the map do not reach it.
                return new AbstractMap.SimpleEntry(map.keyAt(index), map.valueAt(index)) {
                    @Override
                    public Object setValue(Object value) {
                        super.setValue(value);
                        // Looks the index up again by key, since removals through the iterator
                        // shift indexes after the entry was made.
                        return map.setValueAt(map.indexOfKey(getKey()), value);
                    }
                };
            }
        };
    }
}
