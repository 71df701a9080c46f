/*
 * Implements a Map with two parallel arrays instead of hash buckets. hashes holds each key's hash
 * in ascending order, and keyValues holds entry i's key at slot 2i and its value at slot 2i+1. A
 * lookup binary-searches hashes, then scans the neighbouring entries that share that hash to find
 * the exact key. get therefore costs O(log n) plus the length of the collision run, while inserts
 * and removals shift the array tails. put grows the arrays in steps and removeAt shrinks them once
 * they are mostly empty; the key, value and entry views are built lazily and cached in fields.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class HashArrayMap implements Map {
    /**
     * Number of live entries. Only the first count slots of hashes and the first 2*count slots of
     * keyValues are meaningful; slots past them are spare capacity.
     */
    public int count;
    public KeySetView keySetCache;
    public ValuesView valuesCache;
    public EntrySetView entrySetCache;
    public int[] hashes = ArrayMapUtils.EMPTY_HASHES;
    public Object[] keyValues = ArrayMapUtils.EMPTY_KEY_VALUES;

    /**
     * A null key is stored under hash 0 and is matched by reference rather than equals, so it
     * takes a separate search path.
     */
    public int indexOfKey(Object key) {

        return key == null ? indexOfNullKey() : indexOfKeyWithHash(key.hashCode(), key);
    }

    /**
     * Returns the entry index when the key is present. Otherwise it returns the bitwise complement
     * of the slot where the key belongs, which put turns back into a position with ~index.
     */
    public int indexOfKeyWithHash(int hash, Object key) {
        int n = this.count;
        if (n == 0) {
            return -1;
        }
        // A hit lands somewhere inside the run of entries with this hash, not necessarily on the
        // matching key, so the two scans below search the rest of that run.
        int index = ArrayMapUtils.binarySearch(this.hashes, n, hash);

        if (index < 0 || ArrayMapUtils.objectsEqual(key, this.keyValues[index << 1])) {
            return index;
        }

        // end stops just past the last entry with this hash, so a missing key is placed after its
        // collision run. Example: hashes [3,5,5,9] and an absent key with hash 5; the forward scan
        // stops at end 3, the result is ~3 = -4, and put inserts at slot 3.
        int end;
        for (end = index + 1; end < n && this.hashes[end] == hash; end++) {
            if (ArrayMapUtils.objectsEqual(key, this.keyValues[end << 1])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && this.hashes[i] == hash; i--) {
            if (ArrayMapUtils.objectsEqual(key, this.keyValues[i << 1])) {
                return i;
            }
        }
        return ~end;
    }

    /**
     * Same search as indexOfKeyWithHash with hash 0, except that a slot matches only if its key is
     * null.
     */
    public int indexOfNullKey() {
        int n = this.count;
        if (n == 0) {
            return -1;
        }
        int index = ArrayMapUtils.binarySearch(this.hashes, n, 0);

        if (index < 0 || this.keyValues[index << 1] == null) {
            return index;
        }

        int end;
        for (end = index + 1; end < n && this.hashes[end] == 0; end++) {
            if (this.keyValues[end << 1] == null) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && this.hashes[i] == 0; i--) {
            if (this.keyValues[i << 1] == null) {
                return i;
            }
        }
        return ~end;
    }

    public int indexOfValue(Object value) {
        // Values sit at odd slots, so i walks 1, 3, 5 and i >> 1 maps back to the entry; slot 5 is
        // entry 2. This is a linear scan, unlike the key lookups.
        int n = this.count * 2;
        Object[] kvs = this.keyValues;
        if (value == null) {
            for (int i = 1; i < n; i += 2) {
                if (kvs[i] == null) {
                    return i >> 1;
                }
            }
        } else {
            for (int i = 1; i < n; i += 2) {
                if (value.equals(kvs[i])) {
                    return i >> 1;
                }
            }
        }
        return -1;
    }

    public boolean hasKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean hasValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @Override
    public void clear() {
        // Points both fields at the shared empty arrays instead of nulling each slot, so the old
        // arrays are released in one step.
        if (this.count > 0) {
            this.hashes = ArrayMapUtils.EMPTY_HASHES;
            this.keyValues = ArrayMapUtils.EMPTY_KEY_VALUES;
            this.count = 0;
        }
        // count can only be positive here if another thread inserted after the reset above.
        if (this.count > 0) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public boolean containsKey(Object key) {
        return hasKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return hasValue(value);
    }

    public Object lookupValue(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? this.keyValues[(index << 1) + 1] : null;
    }

    @Override
    public Set entrySet() {
        // One view is created on first use and returned on every later call.
        EntrySetView es = this.entrySetCache;
        if (es == null) {
            es = new EntrySetView(this);
            this.entrySetCache = es;
        }
        return es;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Another map's get or containsKey may throw either of these exceptions for a key it does
        // not accept; both are taken to mean not equal.
        try {
            if (object instanceof HashArrayMap) {
                HashArrayMap map = (HashArrayMap) object;
                if (this.count != map.count) {
                    return false;
                }

                for (int i = 0; i < this.count; i++) {
                    Object key = keyAt(i);
                    Object mine = valueAt(i);
                    Object theirs = map.lookupValue(key);
                    // A null value matches only if the other map really holds the key, because
                    // lookupValue also returns null for absent keys.
                    if (mine == null) {
                        if (theirs != null || !map.hasKey(key)) {
                            return false;
                        }
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
                return true;
            } else if (object instanceof Map) {
                Map map = (Map) object;
                if (this.count != map.size()) {
                    return false;
                }

                for (int i = 0; i < this.count; i++) {
                    Object key = keyAt(i);
                    Object mine = valueAt(i);
                    Object theirs = map.get(key);
                    if (mine == null) {
                        if (theirs != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (NullPointerException ignored) {
            return false;
        } catch (ClassCastException ignored) {
            return false;
        }
        return false;
    }

    @Override
    public Object get(Object key) {
        return lookupValue(key);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        int index = indexOfKey(key);
        return index >= 0 ? this.keyValues[(index << 1) + 1] : defaultValue;
    }

    public Object keyAt(int index) {
        if (index < 0 || index >= this.count) {
            IndexChecks.checkIndex(index);
            return null;
        }
        return this.keyValues[index << 1];
    }

    @Override
    public int hashCode() {
        int result = 0;
        final int[] hashes = this.hashes;
        final Object[] kvs = this.keyValues;
        final int n = this.count;
        // i indexes hashes while v walks the value slots 1, 3, 5. Each entry adds its key hash XOR
        // its value hash, and summing keeps the result independent of order. Because the stored
        // hash is key.hashCode(), or 0 for a null key, this equals the usual Map hashCode sum.
        for (int i = 0, v = 1; i < n; v += 2, i++) {
            Object value = kvs[v];
            result += hashes[i] ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        return this.count <= 0;
    }

    @Override
    public Set keySet() {
        KeySetView ks = this.keySetCache;
        if (ks == null) {
            ks = new KeySetView(this);
            this.keySetCache = ks;
        }
        return ks;
    }

    @Override
    public Object put(Object key, Object value) {
        int index;
        final int hash;
        // n is captured before any growth so the checks below can detect count changing
        // underneath.
        int n = this.count;
        if (key != null) {
            hash = key.hashCode();
            index = indexOfKeyWithHash(hash, key);
        } else {
            hash = 0;
            index = indexOfNullKey();
        }
        // Existing key: convert the entry index to its value slot and overwrite the value in
        // place, with no structural change.
        if (index >= 0) {
            index = (index << 1) + 1;
            final Object old = this.keyValues[index];
            this.keyValues[index] = value;
            return old;
        }

        index = ~index;
        if (n >= this.hashes.length) {
            // Growth steps: 0 to 3 entries grow to 4, 4 to 7 grow to 8, and from 8 on the capacity
            // grows by half again, e.g. 8 to 12 to 18.
            final int size = n >= 8 ? n + (n >> 1) : n >= 4 ? 8 : 4;

            this.hashes = Arrays.copyOf(this.hashes, size);
            this.keyValues = Arrays.copyOf(this.keyValues, size << 1);

            if (n != this.count) {
                throw new ConcurrentModificationException();
            }
        }

        // When inserting before the end, both arrays' tails move one slot right to open a gap at
        // index.
        if (index < n) {
            final int to = index + 1;
            System.arraycopy(this.hashes, index, this.hashes, to, n - index);
            System.arraycopy(this.keyValues, index << 1, this.keyValues, to << 1,
                    (this.count - index) << 1);
        }

        if (n != this.count || index >= this.hashes.length) {
            throw new ConcurrentModificationException();
        }

        // hashes stays sorted because index came from the binary search and the collision scan.
        this.hashes[index] = hash;
        this.keyValues[index << 1] = key;
        this.keyValues[(index << 1) + 1] = value;
        this.count++;
        return null;
    }

    @Override
    public void putAll(Map map) {
        // Reserves room for both sizes combined. This overshoots when keys overlap, but it means
        // the puts below never trigger a regrowth.
        final int targetCapacity = map.size() + this.count;

        final int oldSize = this.count;
        final int[] hashes = this.hashes;
        final Object[] kvs = this.keyValues;

        if (hashes.length < targetCapacity) {
            this.hashes = Arrays.copyOf(hashes, targetCapacity);
            this.keyValues = Arrays.copyOf(kvs, targetCapacity * 2);
        }

        if (this.count != oldSize) {
            throw new ConcurrentModificationException();
        }

        // Capacity is reserved up front, then each entry is inserted one by one.
        for (Map.Entry e : (Set<Map.Entry>) map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        // A key mapped to null counts as absent and receives the new value. In that case the
        // result is put's return value, null.
        Object mapValue = lookupValue(key);
        if (mapValue == null) {
            mapValue = put(key, value);
        }
        return mapValue;
    }

    /**
     * Removes one entry and returns its value. Later entries shift left by one, so hashes stays
     * sorted and every later index drops by one.
     */
    public Object removeAt(int index) {
        if (index < 0 || index >= this.count) {
            IndexChecks.checkIndex(index);
            return null;
        }

        Object oldValue = this.keyValues[(index << 1) + 1];

        if (this.count <= 1) {
            // Now empty.
            clear();
            return oldValue;
        }

        final int oldSize = this.count;
        final int newSize = oldSize - 1;
        // Example: capacity 30 with 9 entries passes 9 < 10 and shrinks to 9 + 4 = 13 slots. An
        // array of 8 or fewer slots never shrinks.
        if (this.hashes.length > 8 && this.count < this.hashes.length / 3) {
            // Shrunk enough to reduce size of arrays, but never below 8 entries.

            final int n = this.count > 8 ? this.count + (this.count >> 1) : 8;

            final int[] ohashes = this.hashes;
            final Object[] okeyValues = this.keyValues;
            this.hashes = Arrays.copyOf(this.hashes, n);
            this.keyValues = Arrays.copyOf(this.keyValues, n << 1);
            if (oldSize != this.count) {
                throw new ConcurrentModificationException();
            }
            if (index > 0) {
                // bring across the hashes and arrays from 0 <= i < index
                System.arraycopy(ohashes, 0, this.hashes, 0, index);
                System.arraycopy(okeyValues, 0, this.keyValues, 0, index << 1);
            }
            if (index < newSize) {
                // also bring across the hashes and arrays from index < i < size
                System.arraycopy(ohashes, index + 1, this.hashes, index, newSize - index);
                System.arraycopy(okeyValues, (index + 1) << 1, this.keyValues, index << 1,
                        (newSize - index) << 1);
            }
        } else {
            // Capacity stays the same; the entries after index shift left by one in place.
            if (index < newSize) {
                System.arraycopy(this.hashes, index + 1, this.hashes, index, newSize - index);
                System.arraycopy(this.keyValues, (index + 1) << 1, this.keyValues, index << 1,
                        (newSize - index) << 1);
            }
            // Now the arrays are one shorter, so kill the last entries to make sure GC can collect
            // the removed objects.
            this.keyValues[newSize << 1] = null;
            this.keyValues[(newSize << 1) + 1] = null;
        }

        if (oldSize != this.count) {
            throw new ConcurrentModificationException();
        }

        // count is lowered only after the arrays are rearranged, so the guard above sees the
        // original size.
        this.count = newSize;
        return oldValue;
    }

    public Object removeKey(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    @Override
    public boolean remove(Object key, Object value) {
        // Removes only when the key exists and its value equals value according to objectsEqual.
        final int index = indexOfKey(key);
        final boolean shouldRemove = index >= 0 &&
                ArrayMapUtils.objectsEqual(value, valueAt(index));

        if (shouldRemove) {
            removeAt(index);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object remove(Object key) {
        return removeKey(key);
    }

    @Override
    public Object replace(Object key, Object value) {
        // A null result is ambiguous: the key was either absent or mapped to null.
        final int index = indexOfKey(key);
        return index >= 0 ? setValueAt(index, value) : null;
    }

    @Override
    public boolean replace(Object key, Object oldValue, Object newValue) {
        final int index = indexOfKey(key);
        final boolean replace = index >= 0 && ArrayMapUtils.objectsEqual(oldValue, valueAt(index));

        if (replace) {
            setValueAt(index, newValue);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the value slot changes, so the hash order and the key positions are untouched.
     */
    public Object setValueAt(int index, Object value) {
        if (index < 0 || index >= this.count) {
            IndexChecks.checkIndex(index);
            return null;
        }

        final int valueIndex = (index << 1) + 1;

        final Object[] kvs = this.keyValues;
        final Object old = kvs[valueIndex];
        kvs[valueIndex] = value;
        return old;
    }

    @Override
    public int size() {
        return this.count;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }

        // The initial capacity is an estimate of 28 characters per entry; the builder grows if it
        // needs more.
        StringBuilder buffer = new StringBuilder(this.count * 28);
        buffer.append('{');
        for (int i = 0; i < this.count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            Object key = keyAt(i);
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            Object value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    public Object valueAt(int index) {
        if (index < 0 || index >= this.count) {
            IndexChecks.checkIndex(index);
            return null;
        }
        return this.keyValues[(index << 1) + 1];
    }

    @Override
    public Collection values() {
        ValuesView vs = this.valuesCache;
        if (vs == null) {
            vs = new ValuesView(this);
            this.valuesCache = vs;
        }
        return vs;
    }
}
