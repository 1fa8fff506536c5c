package eu.zenladex.eventbus;

import com.google.common.base.Preconditions;

import eu.zenladex.utils.JavaUtils;

/**
 * A BusLink relays events between {@link IEventBus}es, either one-way
 * or in both directions.
 * 
 * Warning: this class contains no loop detection or prevention mechanism.
 * You must make sure you don't create a direct or indirect link from a bus back to itself.
 */
public class BusLink {
    
    /** Connection used to relay an event from bus A to B */
    private final EventBusLink aToB;
    
    /** Connection used to relay an event from bus B to A */
    private final EventBusLink bToA;
    
    /**
     * Creates a {@link BusLink} between two {@link IEventBus}.
     * Linking will not actually be activated until a call to {@link BusLink#start()}.
     * @param a the first {@link IEventBus}
     * @param b the second {@link IEventBus}
     * @return a {@link BusLink} object
     */
    public static BusLink prepareBidirectionalLink(final IEventBus a, final IEventBus b) {
        // Each direction is a separate link. Start passes each link its twin as back link.
        return new BusLink(new EventBusLink(a, b), new EventBusLink(b, a));
    }
    
    /**
     * Creates a {@link BusLink} between two {@link IEventBus} and starts it.
     * @param a the first {@link IEventBus}
     * @param b the second {@link IEventBus}
     * @return a {@link BusLink} object
     */
    public static BusLink createBidirectionalLink(final IEventBus a, final IEventBus b) {
        // This is the same as prepare followed by start. The link is live when it is returned.
        final BusLink l = prepareBidirectionalLink(a, b);
        l.start();
        return l;
    }
    
    /**
     * Creates a one-way {@link BusLink}.
     * Linking will not be activated until a call to {@link BusLink#start()}.
     * @param sub the side events are taken from
     * @param dest the side events are posted to
     * @return a {@link BusLink} object
     */
    public static BusLink prepareOneWayLink(final IEventBusSubscriber sub, final IEventBusSender dest) {
        // The one-way form leaves bToA null. start, stop and toString all check for that.
        return new BusLink(new EventBusLink(sub, dest));
    }
    
    /**
     * Creates a one-way {@link BusLink} and starts it.
     * @param sub the side events are taken from
     * @param dest the side events are posted to
     * @return a {@link BusLink} object
     */
    public static BusLink createOneWayLink(final IEventBusSubscriber sub, final IEventBusSender dest) {
        final BusLink l = prepareOneWayLink(sub, dest);
        l.start();
        return l;
    }
    
    /**
     * Creates a {@link BusLink} which wraps two {@link EventBusLink}.
     * @param aToB connect bus A to bus B
     * @param bToA connect bus B to bus A
     */
    private BusLink(EventBusLink aToB, EventBusLink bToA) {
        this.aToB = Preconditions.checkNotNull(aToB);
        this.bToA = Preconditions.checkNotNull(bToA);
    }
    
    /**
     * Creates a {@link BusLink} which wraps a single {@link EventBusLink}.
     * @param aToB a non-null {@link EventBusLink} between two {@link IEventBus}
     */
    private BusLink(EventBusLink aToB) {
        this.aToB = Preconditions.checkNotNull(aToB);
        this.bToA = null;
    }
    
    /**
     * Starts relaying events between the {@link IEventBus}es.
     * Starting an already started link is reported as an error.
     */
    public void start() {
        // A null back link for a one-way link means no connection on the target is excluded.
        this.aToB.startLink(bToA);
        if (bToA != null) {
            // Both directions must be started, so that each link skips the other's subscriptions
            // and does not echo events back.
            this.bToA.startLink(aToB);
        }
    }
    
    /**
     * Stops relaying events between the {@link IEventBus}es.
     * Stopping a link that is not started is reported as an error.
     */
    public void stop() {
        this.aToB.stopLink();
        if (bToA != null) {
            this.bToA.stopLink();
        }
    }
    
    /**
     * @return an identifier for the first {@link EventBusLink}
     */
    String getFirstLinkID() {
        return JavaUtils.getObjectID(this.aToB);
    }
    
    /**
     * @return an identifier for the second {@link EventBusLink}
     */
    String getSecondLinkID() {
        // For a one-way link this describes a null link.
        return JavaUtils.getObjectID(this.bToA);
    }
    
    /*
     * String content:
     * "One-way " or "Bidirectional " followed by the first link's description
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append(bToA == null ? "One-way " : "Bidirectional ")
                .append(aToB.toString())
                .toString();
    }
}
