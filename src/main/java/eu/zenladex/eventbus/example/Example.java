package eu.zenladex.eventbus.example;

import eu.zenladex.eventbus.BusConnection;
import eu.zenladex.eventbus.BusLink;
import eu.zenladex.eventbus.EventBus;
import eu.zenladex.eventbus.IEventHandler;
import eu.zenladex.eventbus.NativeEventBus;
import eu.zenladex.utils.serialize.ISerializableGroup;
import eu.zenladex.utils.serialize.SerializedCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Joins an {@link EventBus} and a {@link NativeEventBus} with a {@link BusLink}, and posts a text
 * on the first: a handler on each bus prints what it receives.
 * Arguments: the topic, then the text.
 */
public final class Example {

    /** The text posted; on the native bus it arrives as the serializer's command. */
    static final class Text implements ISerializableGroup {
        private static final long serialVersionUID = 1L;
        private final String text;

        Text(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private Example() {
    }

    public static void main(String[] args) throws InterruptedException {
        // Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException.
        final String topic = args[0];
        final EventBus bus = new EventBus();
        final NativeEventBus nativeBus = new NativeEventBus("example");
        final BusLink link = BusLink.createBidirectionalLink(bus, nativeBus);
        // Two counts, one per handler; the text is posted only on the EventBus, so the native
        // handler gets it only through the link.
        final CountDownLatch received = new CountDownLatch(2);

        new BusConnection(bus).subscribe(topic, printer("EventBus", received));
        new BusConnection(nativeBus).subscribe(topic, printer("NativeEventBus", received));
        new BusConnection(bus).post(topic, new Text(args[1]));

        // Waits at most five seconds, whether or not both handlers ran, then stops the link.
        received.await(5, TimeUnit.SECONDS);
        link.stop();
    }

    private static IEventHandler printer(final String name, final CountDownLatch received) {
        return new IEventHandler() {
            @Override
            public void handle(String tag, Object payload) {
                // On the native bus the Text arrives as a SerializedCommand; reading it back gives
                // a Text whose toString is the posted text.
                Object shown = payload instanceof SerializedCommand
                        ? ((SerializedCommand) payload).deserialize() : payload;
                System.out.println(new StringBuilder(name).append(" received on ").append(tag)
                        .append(": ").append(shown).toString());
                received.countDown();
            }
        };
    }
}
