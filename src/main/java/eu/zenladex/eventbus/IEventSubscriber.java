package eu.zenladex.eventbus;

public interface IEventSubscriber {

    /**
     * <p>The only way to subscribe: topics.
     * The first parameter represents and describes the kind of messages the {@link IEventHandler}
     * is interested into.
     * Duplicate subscriptions of a handler to the same topic are reported.
     * You can use unsubscribe to remove such subscription.
     * You can also use {@link #unsubscribe(IEventHandler)} to remove all subscriptions
     * of a given {@link IEventHandler} at once. </p>
     * 
     * <p>
     * Semantic of topics resemble Java packages:
     * consider a hierarchy: the root subscription would be an empty String, ""
     * (or <code>null</code>, which is treated the same way), all other subscriptions
     * are underneath. A topic matches every tag that starts with it:
     * <ul>
     * <li><b>Periods</b> are seen as package separators, separating levels with every period 
     *     (for example <i>ext.toolbar.menu.bookmarks</i> will give access to the <i>bookmarks</i>
     *     menu inside the <i>toolbar</i> extension, to get or add bookmarks for example);
     * <li>Why using a period? Well, first note it's only a convention, you can almost use any
     *     topic you want as long as you are explicit with other listeners;
     * <li>Also note that supplying the empty topic will allow
     *     to get events coming from every topic (that can be dangerous and you are warned).
     * </ul>
     * </p>
     * 
     * <p>
     * Handlers should show which topic(s) they will be interested in in their documentation.
     * </p>
     * 
     * <p>
     * Also, keep in mind a connection is not notified about its
     * own posted events, if you need that, call the method/object directly.
     * </p>
     * @param tag the tag that {@link IEventHandler} will receive.
     * @param handler the handler that will receive the message
     * @throws NullPointerException if the handler is null
     */
    public abstract void subscribe(String tag, IEventHandler handler) throws NullPointerException;

    /**
     * Removes a previous subscription.
     * If the subscription is the last one for the same topic,
     * the connection is unsubscribed from the {@link IEventBus}
     * until {@link #subscribe(String, IEventHandler)} is called again.
     * @param tag the topic
     * @param handler a handler
     * @throws NullPointerException if the handler is null
     */
    public abstract void unsubscribe(String tag, IEventHandler handler) throws NullPointerException;

    /**
     * Remove all subscriptions associated with this {@link IEventHandler}.
     * @param handler the handler
     * @throws NullPointerException if the parameter is null
     */
    public abstract void unsubscribe(IEventHandler handler) throws NullPointerException;

    /**
     * Removes all subscriptions associated with this connection.
     */
    public abstract void unsubscribeAll();

}
