/*
 * Exercises NativeEventBus, whose handlers have run by the time post returns, since the asserts
 * follow posts with no drain. Payloads are either ICommands, delivered as they are, or
 * ISerializableGroups, which arrive as SerializedCommands; any other payload is reported on
 * standard error. When it is linked to an EventBus, only the EventBus needs draining.
 */
package eu.zenladex.eventbus;

import static eu.zenladex.eventbus.Recorder.drain;
import static eu.zenladex.eventbus.Recorder.errors;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import eu.zenladex.utils.serialize.ICommand;
import eu.zenladex.utils.serialize.ISerializableGroup;
import eu.zenladex.utils.serialize.SerializedCommand;

import org.junit.Test;

public class NativeEventBusTest {

    static final class Command implements ICommand {
        @Override
        public String toString() {
            return "command";
        }
    }

    /**
     * The extra field lets a test make serialization fail by holding an object that is not
     * serializable.
     */
    static final class Note implements ISerializableGroup {
        private static final long serialVersionUID = 1L;
        final String text;
        final Object extra;

        Note(String text, Object extra) {
            this.text = text;
            this.extra = extra;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @Test
    public void connectionsExchangeCommandsAndSerializedGroups() throws Exception {
        NativeEventBus bus = new NativeEventBus("connections");
        BusConnection poster = new BusConnection(bus);
        BusConnection other = new BusConnection(bus);
        Recorder own = new Recorder();
        Recorder received = new Recorder();
        poster.subscribe("cmd", own);
        other.subscribe("cmd", received);

        poster.post("cmd.x", new Command());
        assertEquals(asList("cmd.x=command"), received.received);
        // The posting connection's own subscription is skipped, as on EventBus.
        assertEquals(emptyList(), own.received);

        final Object[] payload = new Object[1];
        other.subscribe("group", (tag, p) -> payload[0] = p);
        poster.post("group", new Note("hello", "serializable"));
        // The handler gets the group as a SerializedCommand; deserializing it yields a copy whose
        // text is "hello".
        assertEquals("hello", ((SerializedCommand) payload[0]).deserialize().toString());

        // A String is neither kind of payload: it is reported on standard error with its class
        // name and not delivered, so received still holds one entry.
        assertTrue(errors(() -> poster.post("cmd", "plain")).contains("java.lang.String"));
        assertEquals(1, received.received.size());
        // Object is not Serializable, so writing the Note fails and an IllegalArgumentException
        // reaches the poster.
        assertThrows(IllegalArgumentException.class, () -> poster.post("group", new Note("x", new Object())));
    }

    @Test
    public void busLinkRelaysBetweenEventBusAndNativeEventBus() throws Exception {
        EventBus bus = new EventBus();
        NativeEventBus nativeBus = new NativeEventBus("linked");
        Recorder onBus = new Recorder();
        Recorder onNative = new Recorder();
        new BusConnection(bus).subscribe("t", onBus);
        new BusConnection(nativeBus).subscribe("t", onNative);
        BusLink link = BusLink.createBidirectionalLink(bus, nativeBus);

        new BusConnection(bus).post("t", new Command());
        new BusConnection(nativeBus).post("t", new Command());
        drain(bus);
        // Each side gets its own post plus the copy relayed from the other side.
        assertEquals(asList("t=command", "t=command"), onNative.received);
        assertEquals(asList("t=command", "t=command"), onBus.received);

        link.stop();
        new BusConnection(bus).post("t", new Command());
        drain(bus);
        // After stop, the new post on bus is not relayed, so the native count stays at two.
        assertEquals(2, onNative.received.size());
    }

    @Test
    public void nullBusIdDeliversWhatIsPosted() {
        // A null bus id is accepted, and posting still delivers.
        NativeEventBus bus = new NativeEventBus(null);
        Recorder received = new Recorder();
        new BusConnection(bus).subscribe("t", received);
        new BusConnection(bus).post("t", new Command());
        assertEquals(asList("t=command"), received.received);
    }
}
