package eu.zenladex.eventbus;

public interface IEventBusSender {

    /**
     * Posts a new event on this {@link IEventBus}.
     * This will dispatch the event to all subscribers with a matching subscription.
     * <p>
     * Also note the event is only sent to other {@link IBusInternalConnection}s,
     * not to its origin.
     * </p>
     * @param origin the {@link IBusInternalConnection} that emitted this event
     * @param tag the event needs to be associated with a text-based tag like "package.className.event"
     *            or "package.className.error"
     * @param payload the referenced object to send. It should not be changed after being sent with this method
     */
    public abstract void post(IBusInternalConnection origin, String tag, Object payload);

    /**
     * A new link is immediately told of all existing subscriptions.
     */
    public abstract void addBusLink(IEventBusLink observer);

    public abstract void removeBusLink(IEventBusLink observer);

}
