/*
 * Checks each support part against the contract its header states. A seeded random run compares
 * HashArrayMap step by step with a HashMap, using keys whose hashes collide in pairs, then checks
 * its views, iterator removal and index bounds. The other tests write and read tagged fields
 * through ParcelStream and ParcelImplCreator, run the same field swaps through UpdaterQueueHelper
 * and SimpleQueueHelper, and drive CancelToken, Dispatcher with DispatchRunnable, and TraceUtil.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Trace;

import androidx.versionedparcelable.ParcelImpl;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The support parts, each against what its header comment says. */
@RunWith(RobolectricTestRunner.class)
public class SupportPartsTest {

    /** Keys whose hashes collide in pairs, so lookups walk the collision runs. */
    static Object key(int i) {
        // Each index divisible by 7, 0 included, gives the null key; others give an entry keyed i
        // / 2 whose hash is that key's alone, so 4 gives (2, a) and 5 gives (2, b), which share
        // hash 2 yet are unequal because their values differ.
        return i % 7 == 0 ? null : new AbstractMap.SimpleEntry<>(i / 2, i % 2 == 0 ? "a" : "b") {
            @Override public int hashCode() { return getKey().hashCode(); }
        };
    }

    @Test
    public void hashArrayMapActsAsAMap() {
        HashArrayMap map = new HashArrayMap();
        HashMap<Object, Object> expected = new HashMap<>();
        // A fixed seed makes every run replay the same 3000 steps, so a failure can be reproduced.
        Random random = new Random(7);
        for (int step = 0; step < 3000; step++) {
            Object k = key(random.nextInt(60));
            // About one value in five is null, so a key mapped to null must still count as present
            // for containsKey while get returns null.
            Integer v = random.nextInt(5) == 0 ? null : step;
            // Six cases, with put drawn twice as often as each of the other operations, so the map
            // grows while it is also being shrunk.
            switch (random.nextInt(6)) {
                case 0, 1 -> assertEquals(expected.put(k, v), map.put(k, v));
                case 2 -> assertEquals(expected.remove(k), map.remove(k));
                case 3 -> assertEquals(expected.putIfAbsent(k, v), map.putIfAbsent(k, v));
                case 4 -> assertEquals(expected.replace(k, v), map.replace(k, v));
                default -> assertEquals(expected.remove(k, v), map.remove(k, v));
            }
            assertEquals(expected.containsKey(k), map.containsKey(k));
            assertEquals(expected.get(k), map.get(k));
        }
        // Equality is checked both ways round, along with hashCode and the key and entry views,
        // since each has its own code path.
        assertEquals(expected, map);
        assertEquals(map, expected);
        assertEquals(expected.hashCode(), map.hashCode());
        assertEquals(expected.keySet(), map.keySet());
        assertEquals(expected.entrySet(), map.entrySet());
        // The values collection has no set-like equals, so it is compared only by containment.
        assertTrue(map.values().containsAll(expected.values()));

        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            Object k = it.next();
            // Removes the null key and every key whose inner key is even, through the iterator, to
            // check that removal during iteration keeps the map consistent.
            if (k == null || k.hashCode() % 2 == 0) {
                it.remove();
                expected.remove(k);
            }
        }
        // setValue on an entry from the entry set must write through to the map.
        for (Object e : map.entrySet()) ((Map.Entry) e).setValue("baru");
        expected.replaceAll((k, v) -> "baru");
        assertEquals(expected, map);
        // All values are now the same, so remove through the values view must take out exactly one
        // entry.
        assertTrue(map.values().remove("baru"));
        assertEquals(expected.size() - 1, map.size());
        map.putAll(expected);
        assertEquals(expected, map);

        HashArrayMap small = new HashArrayMap();
        // After 40 puts and 38 removals only keys 38 and 39 remain, at indexes 0 and 1.
        for (int i = 0; i < 40; i++) small.put(i, i);
        for (int i = 0; i < 38; i++) small.remove(i);
        assertEquals(Map.of(38, 38, 39, 39), small);
        // Indexes are checked against the two live entries, so index 2 and index -1 must throw.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> small.keyAt(2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> small.valueAt(-1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> small.removeAt(2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> small.setValueAt(2, 0));
        small.clear();
        assertEquals("{}", small.toString());
    }

    @Test
    public void parcelStreamFindsTaggedFields() {
        Parcel parcel = Parcel.obtain();
        ParcelStream out = new ParcelStream(parcel);
        // Each tag is written before its field's value; the tag written after a value ends that
        // field's span.
        out.writeTag(1);
        parcel.writeInt(11);
        out.writeTag(3);
        parcel.writeString("tiga");
        out.writeTag(7); // closes field 3
        parcel.setDataPosition(0);

        ParcelStream in = new ParcelStream(parcel);
        // hasTag(3) leaves the parcel at field 3's value, so the next read returns its string.
        assertTrue(in.hasTag(3));
        assertEquals("tiga", parcel.readString());
        // Tag 5 was never written, so it is reported missing.
        assertFalse(in.hasTag(5));
        ParcelStream sub = in.createSubParcel();
        // The sub-stream shares its parent's parcelizer cache and ends where the parent currently
        // stands.
        assertSame(in.parcelizerCache, sub.parcelizerCache);
        assertEquals(in.position, sub.endPosition);
        parcel.recycle();

        Parcel p = Parcel.obtain();
        p.writeByteArray(new byte[]{1, 2});
        p.setDataPosition(0);
        ParcelImplCreator creator = new ParcelImplCreator();
        // The creator reads a byte array, and writing the result back must give the same two
        // bytes.
        ParcelImpl made = (ParcelImpl) creator.createFromParcel(p);
        Parcel back = Parcel.obtain();
        made.writeToParcel(back, 0);
        back.setDataPosition(0);
        assertArrayEquals(new byte[]{1, 2}, back.createByteArray());
        assertEquals(2, ((ParcelImpl[]) creator.newArray(2)).length);
    }

    @Test
    public void queueHelpersSwapFields() {
        // Five field updaters over Waiter's fields; the loop then runs identical checks on this
        // helper and on SimpleQueueHelper, so both must behave the same.
        ArrayMapUtils atomic = new UpdaterQueueHelper(
                AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Thread.class, "thread"),
                AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Waiter.class, "next"),
                AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Node.class, "head"),
                AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Completion.class, "state"),
                AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Object.class, "result"));
        for (ArrayMapUtils helper : new ArrayMapUtils[]{atomic, new SimpleQueueHelper()}) {
            Waiter w = new Waiter();
            Waiter next = new Waiter();
            helper.setNext(w, next);
            helper.setThread(w, Thread.currentThread());
            assertSame(next, w.next);
            assertSame(Thread.currentThread(), w.thread);

            Completion done = new Completion();
            w.state = done;
            // The swap compares by identity, so a different Completion fails and only the same
            // instance succeeds.
            assertFalse(helper.casState(w, new Completion()));
            assertTrue(helper.casState(w, done));
            // A successful swap stores Completion.SENTINEL, not the instance passed in.
            assertSame(Completion.SENTINEL, w.state);

            assertTrue(helper.casResult(w, null, "hasil"));
            // The second swap fails because the result is no longer null.
            assertFalse(helper.casResult(w, null, "lain"));
            assertEquals("hasil", w.result);

            Node head = new Node();
            assertTrue(helper.casHead(w, null, head));
            assertFalse(helper.casHead(w, null, new Node()));
            assertSame(head, w.head);
        }
    }

    @Test
    public void cancelTokenDispatchAndTrace() {
        CancelToken token = new CancelToken();
        int[] calls = new int[1];
        CancelListener listener = () -> calls[0]++;
        // A listener set while the token is not canceled is not run.
        token.setCancelListener(listener);
        token.throwIfCanceled();
        assertEquals(0, calls[0]);
        token.canceled = true;
        token.setCancelListener(listener); // already set: not run again
        assertEquals(0, calls[0]);
        // A different listener set after cancellation runs at once, exactly once, adding 10.
        token.setCancelListener(() -> calls[0] += 10);
        assertEquals(10, calls[0]);
        assertEquals("The operation has been canceled.",
                assertThrows(CanceledException.class, token::throwIfCanceled).getMessage());

        Message[] got = new Message[1];
        Dispatcher dispatcher = new Dispatcher(Looper.getMainLooper(), msg -> {
            // Takes a copy, because a message handed to a callback may be recycled once handling
            // ends.
            got[0] = Message.obtain(msg);
            return true;
        });
        new DispatchRunnable(dispatcher, 200, "muatan").run();
        // The test expects -56, which is 200 - 256, the value 200 takes when narrowed to a signed
        // byte.
        assertEquals(-56, got[0].what);
        assertEquals("muatan", got[0].obj);

        // TraceUtil must agree with the platform's own Trace.isEnabled.
        assertEquals(Trace.isEnabled(), TraceUtil.isTraceEnabled());
    }
}
