/*
 * Relays events from a source bus to a target bus, and is used as the building block of a BusLink.
 * After startLink it registers as an observer on the target, so every subscription made there is
 * mirrored by the link subscribing itself on the source under the same tag. The source then
 * delivers matching events to handle, which reposts them on the target. The tags multiset, the
 * running flag and the backLink are shared between these callbacks. The order of calls is
 * startLink, then any number of subscribe and post notifications, then stopLink; stopLink undoes
 * the mirrored subscriptions.
 */
package eu.zenladex.eventbus;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import eu.zenladex.utils.Debug;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.JavaUtils;

/**
 * A Bus Link is a tool to link {@link IEventBus}.
 * 
 * It acts like a {@link IEventBusSubscriber} connected to an {@link IEventBusSender}.
 * 
 */
class EventBusLink implements IEventBusLink, IBusInternalConnection {

    /**
     * Connection on the target side whose subscriptions are not relayed,
     * and which is given as origin when relaying posts to the target,
     * so that events are not echoed back through a paired link.
     */
    private IBusInternalConnection backLink;
    /**
     * Only subscribe, unsubscribe and unsubscribe-all are used on the source, which is all that
     * IEventBusSubscriber offers.
     */
    private final IEventBusSubscriber source;
    private final IEventBusSender target;
    /**
     * Package-private; set by startLink, cleared by stopLink and shown in toString.
     */
    boolean running = false;
    
    /**
     * Counts the subscriptions seen on the target, including duplicates.
     * The link is subscribed on the source once for each distinct tag.
     */
    private final Multiset<String> tags = HashMultiset.create();
    
    /**
     * Creates a new {@link EventBusLink} which relays events from the source
     * to the target.
     * No message will flow until {@link #startLink(IBusInternalConnection)} is called.
     * @param source the side events are taken from
     * @param target the side events are posted to
     */
    public EventBusLink(IEventBusSubscriber source, IEventBusSender target) {
        // Both ends are required, but backLink is not set until startLink, so it may stay null.
        this.source = Preconditions.checkNotNull(source);
        this.target = Preconditions.checkNotNull(target);
    }
    
    /**
     * Starts relaying events from the source to the target.
     */
    public void startLink(IBusInternalConnection backLink) {
        // The running check keeps a second start from registering the link twice as an observer on
        // the target.
        if (this.running) {
            ErrorReport.reportWithStack("Link already started");
        } else {
            if (Debug.isEnabledExplicitly())
                Debug.log(new StringBuilder("About to start link ")
                    .append(JavaUtils.getObjectID(this))
                    .append(" between ")
                    .append(JavaUtils.getObjectID(source))
                    .append(" and ")
                    .append(JavaUtils.getObjectID(target))
                    .append(" with backLink ")
                    .append(JavaUtils.getObjectID(backLink))
                    .append("\n")
                    .append("Status of source: ").append(source.toString())
                    .append("Status of target: ").append(target.toString())
                    .toString());
            
            // running and backLink are set before addBusLink because EventBus.addBusLink replays
            // every existing subscription synchronously into subscribed, and subscribed needs
            // backLink to filter out the paired link.
            this.running = true;
            this.backLink = backLink;
            
            target.addBusLink(this);
                        
            if (Debug.isEnabledExplicitly())
                Debug.log(new StringBuilder("Started link ")
                    .append(JavaUtils.getObjectID(this))
                    .append(" between ")
                    .append(JavaUtils.getObjectID(source))
                    .append(" and ")
                    .append(JavaUtils.getObjectID(target))
                    .append(" with backLink ")
                    .append(JavaUtils.getObjectID(backLink))
                    .append("\n")
                    .append("Status of source: ").append(source.toString())
                    .append("Status of target: ").append(target.toString())
                    .toString());
        }    
    }
    
    /**
     * Stops relaying from the source to the target; calling it on a link that is not started is
     * only reported.
     */
    public void stopLink() {
        if (!this.running) {
            ErrorReport.report("Link not started");
        } else {
            if (Debug.isEnabledExplicitly())
                Debug.log(new StringBuilder("About to stop link ")
                    .append(JavaUtils.getObjectID(this))
                    .append(" between ")
                    .append(JavaUtils.getObjectID(source))
                    .append(" and ")
                    .append(JavaUtils.getObjectID(target))
                    .append(" with backLink ")
                    .append(JavaUtils.getObjectID(backLink))
                    .append("\n")
                    .append("Status of source: ").append(source.toString())
                    .append("Status of target: ").append(target.toString())
                    .toString());
            
            // The observer is removed first, so no further target subscriptions reach this link
            // while it tears down.
            this.target.removeBusLink(this);
            // EventBus.unsubscribe(conn) reports an error when the connection holds no
            // subscriptions, so the call is skipped when nothing was mirrored.
            if (!this.tags.isEmpty()) {
                this.source.unsubscribe(this);
            }
            this.tags.clear();
            this.running = false;
            
            if (Debug.isEnabledExplicitly())
                Debug.log(new StringBuilder("Stopped link ")
                    .append(JavaUtils.getObjectID(this))
                    .append(" between ")
                    .append(JavaUtils.getObjectID(source))
                    .append(" and ")
                    .append(JavaUtils.getObjectID(target))
                    .append(" with backLink ")
                    .append(JavaUtils.getObjectID(backLink))
                    .append("\n")
                    .append("Status of source: ").append(source.toString())
                    .append("Status of target: ").append(target.toString())
                    .toString());
        }
    }
    
    @Override
    public void subscribed(String tag, IBusInternalConnection connection) {
        // Subscriptions made by the paired link on this target are not mirrored back to the
        // source. For example, in a bidirectional link between A and B, the B-to-A link subscribes
        // on B, and the A-to-B link ignores that notification here. A null connection, or any
        // connection when backLink is null, always passes.
        if (connection == null || connection != this.backLink) {
            // add returns the count before adding, so only the first subscriber of a tag causes a
            // source subscription; two target subscriptions on "a.b" leave a count of 2 and one
            // source subscription.
            if (this.tags.add(tag, 1) == 0) {
                if (Debug.isEnabledExplicitly()) {
                    Debug.log(new StringBuilder()
                    .append("Link ")
                    .append(JavaUtils.getObjectID(this))
                    .append(" has received a notification of a subscription on ")
                    .append(tag)
                    .append(": subscribing")
                    .toString());
                }
                // Subscribing on the source makes the source call handle for every event whose tag
                // starts with this tag.
                this.source.subscribe(tag, this);
            } else {
                if (Debug.isEnabledExplicitly()) {
                    Debug.log(new StringBuilder()
                    .append("Link ")
                    .append(JavaUtils.getObjectID(this))
                    .append(" has received a notification of a subscription on ")
                    .append(tag)
                    .append(": not subscribing because there is already a subscription on the same tag")
                    .toString());
                }
            }
        }
    }

    @Override
    public void unsubscribed(String tag, IBusInternalConnection connection) {
        if (connection == null || connection != this.backLink) {
            // remove returns the count before removing, so only the last removal unsubscribes from
            // the source; a tag that was never counted returns 0 and is only logged.
            if (this.tags.remove(tag, 1) == 1) {
                if (Debug.isEnabledExplicitly()) {
                    Debug.log(new StringBuilder()
                    .append("Link ")
                    .append(JavaUtils.getObjectID(this))
                    .append(" has received a notification of a unsubscription on ")
                    .append(tag)
                    .append(": ")
                    .toString());
                }
                this.source.unsubscribe(tag, this);
            } else {
                if (Debug.isEnabledExplicitly()) {
                    Debug.log(new StringBuilder()
                    .append("Link ")
                    .append(JavaUtils.getObjectID(this))
                    .append(" has received a notification of a subscription on ")
                    .append(tag)
                    .append(": not unsubscribing because there is another subscription on the same tag")
                    .toString());
                }
            }
        }
    }
        
    /**
     * Called by the source bus, on its dispatcher thread when the source is an EventBus, for each
     * event matching a mirrored tag.
     */
    @Override
    public void handle(String tag, Object payload) {
        if (Debug.isEnabledExplicitly()) {
            Debug.log(new StringBuilder()
            .append("Link ")
            .append(JavaUtils.getObjectID(this))
            .append(" has received a post on tag ")
            .append(tag)
            .append(":\n")
            .append(payload)
            .toString());
        }
        
        // Posting with backLink as origin makes the target skip the paired link, so the event is
        // not relayed straight back to the source. For a one-way link backLink is null, and every
        // matching connection on the target receives the event.
        target.post(backLink, tag, payload);
    }
    
    @Override
    public int hashCode() {
        // The hash and equality both depend on backLink, so they change when startLink sets it.
        return Objects.hashCode(source, target, backLink);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (!(obj instanceof EventBusLink)) {
            return false;
        }
        
        EventBusLink other = (EventBusLink) obj;
        // Do not compare subscriptions, those can change over time
        
        if (!source.equals(other.source)) {
            return false;
        }

        if (!target.equals(other.target)) {
            return false;
        }

        // Objects.equal is used because backLink is null before start and on one-way links.
        if (!Objects.equal(backLink, other.backLink)) {
            return false;
        }

        return true;
    }
    
    /*
     * Simple String content: 
     * Running link from xxx to yyy
     * or Link from xxx to yyy
     */
    @Override
    public String toString() {
        // Only the running state and the identifiers of both ends are shown, not the mirrored
        // tags.
        return new StringBuilder()
            .append(running ? "Running link" : "Link")
            .append(" from ")
            .append(JavaUtils.getObjectID(this.source))
            .append(" to ")
            .append(JavaUtils.getObjectID(this.target))
            .append("\n")
            .toString();
    }
}
