package eu.zenladex.eventbus;

/**
 * An {@link IEventHandler} is a class able to receive messages posted by the {@link EventBus}.
 * It will only receive matching messages as defined by its associated {@link BusConnection}.
 * 
 */
public interface IEventHandler {

    /**
     * Handles a message received on the given tag.
     */
    public void handle(String tag, Object payload);

}
