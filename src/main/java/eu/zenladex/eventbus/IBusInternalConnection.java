package eu.zenladex.eventbus;

/**
 * This is the bus-facing side of a connection. The bus compares it by identity.
 */
public interface IBusInternalConnection {

    /**
     * Delivers a message received from the bus.
     * Internal use only, called by the event bus.
     * @param tag the tag on which the message is sent
     * @param payload the message to be sent
     */
    public abstract void handle(String tag, Object payload);

}
