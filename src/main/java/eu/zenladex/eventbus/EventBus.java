package eu.zenladex.eventbus;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import eu.zenladex.utils.Debug;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.JavaUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An event bus transports events between connections.
 * Connections are connected using Topic strings that resemble Java packages and subpackages:
 * <ul>
 * <li>A hierarchy can be created using a period: Topic "zenladex.config" is anything related
 *     to the configuration of the extension.
 * <li>Also related would be every topic starting with "zenladex.config.",
 *     topics like "zenladex.config.cookies" are also related to config. In fact they are sub-topics of config. 
 * </ul>
 * In fact, you can pass whatever kind of strings you want to match using {@link String#startsWith(String)},
 * for example you could decide to use subscriptions to watch them as namespaces <b>or</b>
 * use nicer notation with dots or even create two levels with dots and then use "-" to
 * have a third level, etc.<br>
 * Also note supplying the empty subscription <code>""</code> is a way to be able to get
 * every single event but subscribers should refrain from doing that unless specifically
 * needed.
 */
public class EventBus implements IEventBus {

    /**
     * This ordering is used for the TreeSets of subscription strings. A null string sorts as "".
     */
    static Comparator<String> STRING_ORDERING = new Comparator<String>() {
        @Override
        public int compare(String pLeft, String pRight) {
            final String left = Strings.nullToEmpty(pLeft);
            final String right = Strings.nullToEmpty(pRight);
            if (left.length() < right.length()) { 
                return -1;
            }
            
            if (left.length() > right.length()) {
                return 1;
            }
            
            return left.compareTo(right);
        }
    };
    
    /**
     * By default this is a single daemon thread, so events are delivered one at a time in post
     * order and do not keep the JVM alive.
     */
    protected final Executor dispatcher;
    /**
     * A concurrent queue lets observers be added or removed while a notification loop is running.
     */
    private final Collection<IEventBusLink> observers = new ConcurrentLinkedQueue<IEventBusLink>();
    
    /**
     * Keys are compared by identity. Each tag set is also synchronized because get() returns a
     * view that is iterated outside the multimap lock.
     */
    protected final Multimap<IBusInternalConnection, String> connections = Multimaps.synchronizedSetMultimap(
            Multimaps.<IBusInternalConnection, String>newSetMultimap(
                    new IdentityHashMap<IBusInternalConnection, Collection<String>>(),
                    new Supplier<Set<String>>() {
                        @Override
                        public Set<String> get() {
                            return Collections.synchronizedSet(Sets.newTreeSet(STRING_ORDERING));
                        }
                    }));
    
    /**
     * A task delivers one event to one connection. Failures are reported, so the dispatcher thread
     * survives them.
     */
    protected static final class EventDispatcher implements Runnable {
        private final IBusInternalConnection conn;
        private final Object payload;
        private final String tag;
        
        public EventDispatcher(IBusInternalConnection conn, String tag, Object payload) {
            this.conn = conn;
            this.tag = tag;
            this.payload = payload;
        }
        
        @Override
        public void run() {
            try {
                conn.handle(tag, payload);
            } catch (Exception exc) {
                ErrorReport.report(exc);
            }
        }
    }
    
    public EventBus() {
        this.dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
            AtomicInteger threadNum = new AtomicInteger();
            @Override
            public Thread newThread(Runnable r) {
                Thread daemonThread = new Thread(r);
                daemonThread.setDaemon(true);
                daemonThread.setName(new StringBuilder().append(JavaUtils.getObjectID(this)).append("-Dispatcher").append(threadNum.incrementAndGet()).toString());
                return daemonThread;
            }
        });
    }
    
    /**
     * Existing subscriptions are replayed so that a new link mirrors what already exists before it
     * hears about later changes.
     */
    @Override
    public void addBusLink(IEventBusLink observer) {
        this.observers.add(observer);
        // entries() of a synchronized multimap is copied under its lock and replayed outside it.
        final List<Map.Entry<IBusInternalConnection, String>> entries;
        synchronized (this.connections) {
            entries = ImmutableList.copyOf(this.connections.entries());
        }
        for (Map.Entry<IBusInternalConnection, String> e : entries) {
            observer.subscribed(e.getValue(), e.getKey());
        }
    }
    
    @Override
    public void removeBusLink(IEventBusLink observer) {
        this.observers.remove(observer);
    }
    
    /**
     * Creates a bus that dispatches events on the given {@link Executor}.
     */
    protected EventBus(Executor exec) {
        this.dispatcher = Preconditions.checkNotNull(exec);
    }
    
    @Override
    public void subscribe(final String tag, final IBusInternalConnection conn) throws NullPointerException {
        // put returns false when this connection already has the tag. In that case observers are
        // not notified again.
        final String stored = Strings.nullToEmpty(tag);
        if (this.connections.put(Preconditions.checkNotNull(conn), stored)) {
            // Observers are told the stored form, so a null tag reaches them as "".
            fireSubscription(stored, conn);
        } else {
            ErrorReport.reportWithStack("Duplicate subscription detected");
        }
    }

    private void fireSubscription(final String tag, final IBusInternalConnection conn) {
        for (IEventBusLink o : this.observers) {
            try {
                o.subscribed(tag, conn);
            } catch (Exception exc) {
                ErrorReport.report(exc);
            }
        }
    }
    
    @Override
    public void unsubscribe(final String tag, final IBusInternalConnection conn) throws NullPointerException {
        // The stored form maps a null tag to "", so a null tag removes the "" subscription.
        final String stored = Strings.nullToEmpty(tag);
        if (this.connections.remove(Preconditions.checkNotNull(conn), stored)) {
            fireUnsubscription(stored, conn);
        } else {
            ErrorReport.reportWithStack("Unsubscribing non-existent subscription");
        }
    }
    
    @Override
    public void unsubscribe(IBusInternalConnection conn) throws NullPointerException {
        Collection<String> tags = this.connections.removeAll(Preconditions.checkNotNull(conn));
        if (tags.isEmpty()) {
            // Unlike the per-handler case in BusConnection, an empty result here is reported as an
            // error.
            ErrorReport.reportWithStack("Unsubscribed handler not subscribed to anything");
        } else {
            for (String tag : tags) {
                fireUnsubscription(tag, conn);
            }
        }
    }

    private void fireUnsubscription(final String tag, final IBusInternalConnection conn) {
        for (IEventBusLink o : this.observers) {
            try {
                o.unsubscribed(tag, conn);
            } catch (Exception exc) {
                ErrorReport.report(exc);
            }
        }
    }
    
    @Override
    public void post(IBusInternalConnection source, String tag, Object payload) throws NullPointerException {
        if (payload == null)
            throw new NullPointerException("Invalid payload");
        
        if (tag == null || tag.isEmpty())
            throw new NullPointerException("Invalid tag");
                
        if (Debug.isEnabledExplicitly())
            Debug.log(new StringBuilder("Message from ")
                .append(JavaUtils.getObjectID(source))
                .append(" on tag ")
                .append(tag)
                .append(":\n")
                .append(payload)
                .toString());
        
        // The source never receives its own event. Each matching target gets its own queued task.
        // The multimap's lock is held while its views are iterated.
        synchronized (this.connections) {
            for (IBusInternalConnection target : this.connections.keySet()) {
                if (source != target) {
                    if (matches(this.connections.get(target), tag)) {
                        this.dispatcher.execute(new EventDispatcher(target, tag, payload));
                    }
                }
            }
        }
    }
    
    /**
     * This is prefix matching. For example, the subscription "a.b" matches the tags "a.b" and
     * "a.bc", and "" matches every tag.
     */
    static boolean matches(final Iterable<String> subs, final String tag) {
        for (String sub : subs) {
            if (tag.startsWith(sub)) {
                return true;
            }
        }
        return false;
    }
    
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
        sb.append("Event Bus ")
        .append(JavaUtils.getObjectID(this))
        .append("\n");
        
        sb.append("Connections:\n");
        for (IBusInternalConnection c : this.connections.keySet()) {
            Collection<String> subs = this.connections.get(c);
            sb.append("* Connection ")
            .append(JavaUtils.getObjectID(c))
            .append(" has ")
            .append(subs.size())
            .append(" eventbus subscriptions:\n");
            
            for (String s : subs) {
                if (s.isEmpty()) {
                    sb.append("  - ")
                    .append("\"\" (everything)")
                    .append(" \n");
                } else {
                    sb.append("  - ")
                    .append(s)
                    .append("\n");
                }
            }
            sb.append("  ")
            .append(c.toString());
        }
        
        return sb.toString();
    }
}
