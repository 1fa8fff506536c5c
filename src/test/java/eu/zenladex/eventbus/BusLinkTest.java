/*
 * Checks that a BusLink relays events between two EventBus instances. Each bus has a Recorder
 * subscribed to "t", and each test posts through a separate connection. The tests wait on the
 * dispatchers with drain and compare what each Recorder received. JUnit builds a new instance for
 * every test method, so the buses and subscriptions start fresh each time.
 */
package eu.zenladex.eventbus;

import static eu.zenladex.eventbus.Recorder.drain;
import static eu.zenladex.eventbus.Recorder.errors;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BusLinkTest {

    private final EventBus a = new EventBus();
    private final EventBus b = new EventBus();
    private final Recorder onA = new Recorder();
    private final Recorder onB = new Recorder();
    private final BusConnection posterA = new BusConnection(a);
    private final BusConnection posterB = new BusConnection(b);

    public BusLinkTest() {
        new BusConnection(a).subscribe("t", onA);
        new BusConnection(b).subscribe("t", onB);
    }

    @Test
    public void bidirectionalLinkRelaysBothWaysWithoutEchoFromStartToStop() throws Exception {
        BusLink link = BusLink.prepareBidirectionalLink(a, b);
        // A prepared link relays nothing until start, so this post must stay on a.
        posterA.post("t", "prepared");
        drain(a, b);
        assertEquals(emptyList(), onB.received);

        link.start();
        posterA.post("t", "fromA");
        // Draining a, then b, then a again gives the relayed copy time to reach b and any echo
        // time to come back to a, so the exact lists below prove there is none.
        drain(a, b, a);
        posterB.post("t", "fromB");
        drain(b, a, b);
        // onA gets "prepared" directly, because its subscription is on a different connection from
        // posterA.
        assertEquals(asList("t=prepared", "t=fromA", "t=fromB"), onA.received);
        assertEquals(asList("t=fromA", "t=fromB"), onB.received);
        // Starting twice or stopping a stopped link is reported on standard error, not thrown.
        assertTrue(errors(link::start).contains("Link already started"));

        link.stop();
        posterA.post("t", "stopped");
        drain(a, b);
        assertEquals(asList("t=fromA", "t=fromB"), onB.received);
        assertTrue(errors(link::stop).contains("Link not started"));
    }

    @Test
    public void oneWayLinkRelaysInOneDirectionOnly() throws Exception {
        // Relays only from a to b, so "fromB" stays on b.
        BusLink.createOneWayLink(a, b);
        posterA.post("t", "fromA");
        drain(a, b);
        posterB.post("t", "fromB");
        drain(b, a);
        assertEquals(asList("t=fromA"), onA.received);
        assertEquals(asList("t=fromA", "t=fromB"), onB.received);
    }
}
