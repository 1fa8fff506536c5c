package eu.zenladex.eventbus;

public interface IEventBusSubscriber {

    /**
     * Adds a subscription to this {@link IEventBus}.
     * If a matching event is published, the consumer will be notified.
     * @param tag the subscription to add (there is no check)
     * @param conn the consumer that will receive the message
     */
    public abstract void subscribe(String tag, IBusInternalConnection conn) throws NullPointerException;

    /**
     * Remove a subscription from this {@link IEventBus}.
     * @param tag the subscription to remove
     * @param conn the consumer of the subscription
     */
    public abstract void unsubscribe(String tag, IBusInternalConnection conn) throws NullPointerException;

    /**
     * Remove all subscriptions of a consumer from the {@link IEventBus}.
     * @param conn the consumer requesting removal
     */
    public abstract void unsubscribe(IBusInternalConnection conn) throws NullPointerException;

}
