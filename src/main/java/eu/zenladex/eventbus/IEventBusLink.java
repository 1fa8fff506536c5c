package eu.zenladex.eventbus;

/**
 * Receives events happening on an {@link IEventBus}.
 */
public interface IEventBusLink {

    /**
     * Notifies a new subscription on an {@link IEventBus}.
     */
    public abstract void subscribed(String tag, IBusInternalConnection connection);

    /**
     * Notifies removal of subscriptions on an {@link IEventBus}.
     */
    public abstract void unsubscribed(String tag, IBusInternalConnection connection);

}
