/*
 * Exercises EventBus through BusConnection: prefix matching of tags, delivery on a dispatcher
 * thread, skipping the posting connection, the kinds of unsubscribe, posting while subscriptions
 * change, argument checks, and how subscriptions are counted. Delivery is asynchronous, so each
 * test drains before asserting. Some failures are reported instead of thrown, so the tests read
 * them from standard error through errors.
 */
package eu.zenladex.eventbus;

import static eu.zenladex.eventbus.Recorder.drain;
import static eu.zenladex.eventbus.Recorder.errors;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class EventBusTest {

    private final EventBus bus = new EventBus();
    private final BusConnection poster = new BusConnection(bus);
    private final BusConnection conn = new BusConnection(bus);

    @Test
    public void deliversByPrefixOnTheDispatcherToOthersThanThePoster() throws Exception {
        Recorder all = new Recorder();
        Recorder ab = new Recorder();
        Recorder own = new Recorder();
        // The empty tag is a prefix of every tag, so all gets both posts.
        conn.subscribe("", all);
        // Matching is by plain string prefix, not by dotted segment: "a.bc" starts with "a.b", so
        // ab gets it, while "z" does not.
        conn.subscribe("a.b", ab);
        // A throwing handler is reported on standard error, and the other handlers still get the
        // event.
        conn.subscribe("a", (tag, payload) -> {
            throw new IllegalStateException("handler failure");
        });
        // own is subscribed through the posting connection, so posts from poster never reach it
        // even though "a" matches.
        poster.subscribe("a", own);

        String err = errors(() -> {
            poster.post("a.bc", "x");
            poster.post("z", "y");
            drain(bus);
        });

        assertEquals(asList("a.bc=x", "z=y"), all.received);
        assertEquals(asList("a.bc=x"), ab.received);
        assertEquals(emptyList(), own.received);
        assertTrue(err.contains("handler failure"));
        // Delivery ran on a separate thread whose name contains "Dispatcher", not on the posting
        // thread.
        assertNotEquals(Thread.currentThread(), ab.threads.get(0));
        assertTrue(ab.threads.get(0).getName().contains("Dispatcher"));
    }

    @Test
    public void unsubscribesOneTopicAHandlerOrEverything() throws Exception {
        Recorder h1 = new Recorder();
        Recorder h2 = new Recorder();
        conn.subscribe("a", h1);
        conn.subscribe("b", h1);
        conn.subscribe("a", h2);

        // Removes only the ("a", h1) pair: h1 keeps "b" and h2 keeps "a".
        conn.unsubscribe("a", h1);
        poster.post("a", "1");
        poster.post("b", "2");
        drain(bus);
        assertEquals(asList("b=2"), h1.received);
        assertEquals(asList("a=1"), h2.received);

        conn.unsubscribe(h1);
        poster.post("b", "3");
        drain(bus);
        assertEquals(asList("b=2"), h1.received);

        conn.unsubscribeAll();
        poster.post("a", "4");
        drain(bus);
        assertEquals(asList("a=1"), h2.received);
        // Once its last subscription goes, the connection itself is dropped from the bus.
        assertTrue(bus.connections.isEmpty());
    }

    @Test
    public void postsAndDeliversWhileAnotherThreadSubscribes() throws Exception {
        Recorder h = new Recorder();
        Recorder busy = new Recorder();
        conn.subscribe("a", h);
        // Fifty extra subscriptions give each post more entries to match while the other thread
        // keeps adding and removing subscriptions and connections.
        for (int i = 0; i < 50; i++) {
            conn.subscribe("x" + i, busy);
        }
        final AtomicBoolean done = new AtomicBoolean();
        Thread other = new Thread(() -> {
            while (!done.get()) {
                BusConnection c = new BusConnection(bus);
                c.subscribe("x", busy);
                conn.subscribe("y", busy);
                conn.unsubscribe("y", busy);
                c.unsubscribeAll();
            }
        });
        String err = errors(() -> {
            other.start();
            try {
                for (int i = 0; i < 20000; i++) {
                    poster.post("a", i);
                }
                drain(bus);
            } finally {
                done.set(true);
                other.join();
            }
        });
        // No error output and exactly 20000 deliveries show that no post was lost or failed during
        // the concurrent changes.
        assertEquals("", err);
        assertEquals(20000, h.received.size());
    }

    @Test
    public void refusesEmptyTagsNullPayloadsAndNullHandlers() {
        // An empty or null tag on post, a null payload, and a null handler on subscribe are each
        // refused with NullPointerException.
        assertThrows(NullPointerException.class, () -> poster.post("", "x"));
        assertThrows(NullPointerException.class, () -> poster.post(null, "x"));
        assertThrows(NullPointerException.class, () -> poster.post("t", null));
        assertThrows(NullPointerException.class, () -> conn.subscribe("t", null));
    }

    @Test
    public void countsSubscriptionsInTheFormTheBusStores() throws Exception {
        // A null tag is the same subscription as "".
        Recorder h1 = new Recorder();
        Recorder h2 = new Recorder();
        String err = errors(() -> {
            conn.subscribe(null, h1);
            conn.subscribe("", h2);
        });
        // h1 and h2 are different handlers, so no duplicate is expected; the unsubscribe with null
        // below must then remove h1 from the "" subscription.
        assertFalse(err, err.contains("Duplicate"));
        conn.unsubscribe(null, h1);
        poster.post("t", "1");
        drain(bus);
        assertEquals(asList("t=1"), h2.received);
        conn.unsubscribeAll();

        // A reported duplicate is not counted, so one unsubscribe ends it.
        assertTrue(errors(() -> {
            conn.subscribe("a", h1);
            conn.subscribe("a", h1);
        }).contains("Duplicate subscription detected"));
        // The second subscribe was not counted, so this single unsubscribe leaves no connection.
        conn.unsubscribe("a", h1);
        assertTrue(bus.connections.isEmpty());

        // Unsubscribing what does not exist changes nothing.
        conn.subscribe("a", h1);
        // Removing a pair that does not exist is reported and leaves h1 subscribed.
        assertTrue(errors(() -> conn.unsubscribe("a", h2)).contains("non-existent"));
        poster.post("a", "2");
        drain(bus);
        assertEquals(asList("a=2"), h1.received);

        // Link observers are told "" for a null tag, so unsubscribing ends the relay.
        EventBus other = new EventBus();
        EventBus linked = new EventBus();
        BusLink.createBidirectionalLink(other, linked);
        BusConnection remote = new BusConnection(linked);
        // Subscribing on linked makes the link hold a connection on other; unsubscribing with the
        // same null tag, or with unsubscribeAll, must remove it.
        remote.subscribe(null, h2);
        assertFalse(other.connections.isEmpty());
        remote.unsubscribe(null, h2);
        assertTrue(other.connections.isEmpty());
        remote.subscribe(null, h2);
        remote.unsubscribeAll();
        assertTrue(other.connections.isEmpty());

        // A null payload is refused before it is logged.
        System.setProperty("eu.zenladex.debug", "true");
        try {
            err = errors(() -> assertThrows(NullPointerException.class, () -> poster.post("t", null)));
        } finally {
            System.clearProperty("eu.zenladex.debug");
        }
        assertFalse(err, err.contains("Posting message"));
    }
}
