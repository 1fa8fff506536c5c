/*
 * Client-side connection: inherited topic subscriptions, plus posting tagged payloads.
 */
package eu.zenladex.eventbus;

public interface IBusConnection extends IEventSubscriber {

    public abstract void post(String tag, Object payload) throws NullPointerException;

}
