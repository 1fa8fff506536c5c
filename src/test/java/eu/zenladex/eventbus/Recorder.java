package eu.zenladex.eventbus;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A handler that records what it receives, as "tag=payload", and the test helpers around it.
 */
class Recorder implements IEventHandler {

    /**
     * Copy-on-write lists, since handlers add from dispatcher threads while the test thread reads.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    final List<Thread> threads = new CopyOnWriteArrayList<>();

    @Override
    public void handle(String tag, Object payload) {
        threads.add(Thread.currentThread());
        received.add(tag + "=" + payload);
    }

    /** Waits until each bus, in this order, has delivered what was queued on it. */
    static void drain(EventBus... buses) throws InterruptedException {
        for (EventBus bus : buses) {
            final CountDownLatch done = new CountDownLatch(1);
            // Relies on the dispatcher running tasks in submission order, so the countdown runs
            // after everything queued before it.
            bus.dispatcher.execute(done::countDown);
            // Fails the test after five seconds instead of hanging on a stuck dispatcher.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns what it wrote to standard error. */
    static String errors(Action action) throws Exception {
        final PrintStream old = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restored in finally so a throwing action does not leave standard error captured for
            // later tests.
            System.setErr(old);
        }
        return out.toString();
    }
}
