package eu.zenladex.eventbus;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import eu.zenladex.utils.Debug;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.JavaUtils;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A connection to a {@link IEventBus}.
 * This class represents the receiving/sending part of {@link IEventHandler}s
 * to/from a {@link IEventBus}.
 * <p>
 * <b>The sending flow:</b><br>
 * When a new event needs to be dispatched on the {@link IEventBus},
 * the user sends the payload via {@link #post(String, Object)}.
 * The bus then dispatches it to every other connection that has
 * subscribed to a topic matching the tag of the event.
 * </p>
 * 
 * <p>
 * <b>The receiving flow:</b><br>
 * When a new event arrives on a topic subscribed by this {@link BusConnection},
 * both the topic and the actual object are sent to the
 * {@link IEventHandler#handle(String, Object)} method of the handlers
 * whose subscriptions match.<br>
 * Effectively, the {@link IEventHandler} is the class that consumes the
 * {@link Object} payload sent on the {@link IEventBus} this {@link BusConnection}
 * is associated with.
 * </p>
 * 
 * <p>
 * <b>New subscriptions:</b><br>
 * To add a new subscription, use 
 * {@link #subscribe(String, IEventHandler)}.
 * </p>
 *
 * <p>
 * <b>Bridging {@link IEventBus}es</b><br>
 * Buses can be joined with a {@link BusLink}.
 * It doesn't make sense to try to create more than one single {@link BusLink}
 * between the same pair of {@link IEventBus}es, as {@link EventBusLink} has no loop detection
 * mechanism.
 * </p>
 *
 * 
 * <p><b>Associated class:</b> {@link EventBus}
 * 
 */
public class BusConnection implements IBusConnection, IBusInternalConnection {
    
    /**
     * The {@link IEventBus} associated with this {@link BusConnection}.
     */
    private final IEventBus bus;
    /**
     * Counts how many handler subscriptions exist per tag, so the bus sees one subscription per
     * distinct tag. The first add subscribes on the bus and the last remove unsubscribes.
     */
    private final Multiset<String> subscriptions;
    
    /*
     * It's critical to preserve identity semantics of handlers.
     * Also, we need a collection that can be synchronized in a simple way
     * to detect duplicate subscriptions.
     */
    protected final Multimap<IEventHandler, String> handlers = Multimaps.synchronizedSetMultimap(
            Multimaps.<IEventHandler, String>newSetMultimap(
                    new IdentityHashMap<IEventHandler, Collection<String>>(),
                    new Supplier<Set<String>>() {
                        @Override
                        public Set<String> get() {
                            // Shorter strings sort first and equal lengths sort lexically, so for
                            // example "a" comes before "b", which comes before "ab".
                            return Sets.newTreeSet(EventBus.STRING_ORDERING);
                        }
                    }));

    /**
     * Creates a new {@link BusConnection} instance on the given {@link IEventBus}.
     * @param bus the {@link IEventBus} to which this connection is connected
     */
    public BusConnection(IEventBus bus) {
        // A plain HashMultiset is enough because every method that changes it is synchronized on
        // this connection.
        this.subscriptions = HashMultiset.create();
        this.bus = Preconditions.checkNotNull(bus);
    }
    
    @Override
    public void post(String tag, Object payload) throws NullPointerException {
        // An empty tag is refused here even though an empty subscription means "everything". Posts
        // must name a real topic.
        if (tag == null || tag.isEmpty())
            throw new NullPointerException("Invalid tag");
        Preconditions.checkNotNull(payload);
        
        if (Debug.isEnabledExplicitly())
            Debug.log(new StringBuilder("Posting message from ")
                .append(JavaUtils.getObjectID(this))
                .append(" on tag ")
                .append(tag)
                .append(":\n")
                .append(payload)
                .toString());
        
        bus.post(this, tag, payload);
    }
    
    @Override
    public synchronized void subscribe(final String tag, final IEventHandler handler) throws NullPointerException {
        // A null tag is stored and counted as "".
        final String key = Strings.nullToEmpty(tag);
        if (!handlers.put(Preconditions.checkNotNull(handler), key)) {
            // A duplicate is reported and not counted, so one unsubscribe removes it.
            ErrorReport.reportWithStack("Duplicate subscription detected");
        } else if (subscriptions.add(key, 1) == 0) {
            // add returns the previous count, so 0 means this is the first subscription for the
            // tag and the bus must learn about it.
            bus.subscribe(tag, this);
        }
    }
    
    @Override
    public synchronized void unsubscribe(final String tag, final IEventHandler handler) throws NullPointerException {
        final String key = Strings.nullToEmpty(tag);
        if (!handlers.remove(Preconditions.checkNotNull(handler), key)) {
            ErrorReport.reportWithStack("Unsubscribing non-existent subscription");
        } else if (subscriptions.remove(key, 1) == 1) {
            // remove returns the previous count, so 1 means this was the last one and the bus
            // subscription goes away.
            bus.unsubscribe(tag, this);
        }
    }
    
    @Override
    public synchronized void unsubscribe(IEventHandler handler) throws NullPointerException {
        // removeAll returns the removed tags, so each tag is decremented exactly once for this
        // handler.
        Collection<String> tags = handlers.removeAll(Preconditions.checkNotNull(handler));
        if (tags.isEmpty()) {
            if (Debug.isEnabled())
                Debug.log("Unsubscribed handler not subscribed to anything");
        }
        
        for (String tag : tags) {
            if (subscriptions.remove(tag, 1) == 1) {
                bus.unsubscribe(tag, this);
            }
        }
    }
    
    @Override
    public synchronized void unsubscribeAll() {
        if (!subscriptions.isEmpty()) {
            // A single call to the bus drops every tag of this connection. Skipping it when there
            // are no subscriptions avoids the error the bus reports for an unsubscribed
            // connection.
            bus.unsubscribe(this);
        }
        handlers.clear();
        subscriptions.clear();
    }
    
    /**
     * This runs on the bus dispatcher thread, not under this object's lock.
     */
    @Override
    public void handle(String tag, Object payload) {
        // A snapshot is taken so that handlers may subscribe or unsubscribe during delivery
        // without disturbing the iteration.
        ImmutableSet<IEventHandler> targets = ImmutableSet.copyOf(handlers.keySet());
        // With exactly one handler, the bus has already matched the tag against that handler's own
        // subscriptions, so matching again is skipped.
        if (targets.size() != 1) {
            for (IEventHandler target : targets) {
                // The tags are matched under the multimap's lock, and the handler is called
                // outside it.
                final boolean matched;
                synchronized (handlers) {
                    matched = EventBus.matches(handlers.get(target), tag);
                }
                if (matched) {
                    sendToHandler(tag, payload, target);
                }
            }
        } else {
            sendToHandler(tag, payload, Iterables.getFirst(targets, null));
        }
    }
    
    /**
     * Exceptions are reported per handler, so one failing handler does not stop delivery to the
     * others.
     */
    private static void sendToHandler(final String tag, final Object payload, final IEventHandler target) {
        try {
            target.handle(tag, payload);
        } catch (Exception exc) {
            ErrorReport.report(exc);
        }
    }

    /**
     * Identity semantics are kept because buses key connections in IdentityHashMaps.
     */
    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        return false;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(JavaUtils.getObjectID(this))
        .append(" (eventBus: ")
        .append(JavaUtils.getObjectID(bus))
        .append(")\n");
        
        for (IEventHandler h : handlers.keySet()) {
            Collection<String> subs = handlers.get(h);
            sb.append("  + ")
            .append(JavaUtils.getObjectID(h))
            .append(" -> ")
            .append(subs.size())
            .append(" subscriptions\n");
            for (String s : subs) {
                if (s.isEmpty()) {
                    sb.append("    - \"\" (everything)")
                    .append(" \n");
                } else {
                    sb.append("    - ")
                    .append(s)
                    .append("\n");
                }
            }
        }
        return sb.toString();
    }
}
