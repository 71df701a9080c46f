/*
 * Live view of a HashArrayMap's values: size, iteration by index, contains and remove all go to
 * the map.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class ValuesView extends AbstractCollection {
    public final HashArrayMap map;

    public ValuesView(HashArrayMap map) {
        this.map = map;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object value) {
        return map.containsValue(value);
    }

    @Override
    public boolean remove(Object value) {
        // Takes the single index that indexOfValue reports, so one call drops one entry even when
        // several keys hold equal values.
        int index = map.indexOfValue(value);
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
        // Shares IndexIterator, so removing through the iterator calls removeAt and steps the
        // index back to stay on the next value.
        return new KeySetView.IndexIterator(map) {
            @Override
            Object get(int index) {
                return map.valueAt(index);
            }
        };
    }
}
