/*
 * Tests ReconnectTask with a LiveConnection whose strategy records every call. One run must
 * disconnect, resubscribe every symbol in order and cancel the timer it was given. Without a
 * strategy, the timer must stay usable. scheduleReconnect must run the reconnect on a timer
 * thread, which is why the list is copy-on-write and the latch lets the test wait.
 */
package io.github.belsatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ReconnectTaskTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final CountDownLatch disconnected = new CountDownLatch(1);
    private final LiveConnection.Strategy strategy = new LiveConnection.Strategy() {
        public void subscribe(String symbol) {
            calls.add("subscribe " + symbol);
        }

        public void disconnect() {
            calls.add("disconnect");
            disconnected.countDown();
        }
    };

    /**
     * A cancelled Timer throws IllegalStateException on schedule; the 60 s delay lets this probe
     * the timer without the empty task running.
     */
    private static void scheduleOn(Timer timer) {
        timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 60_000);
    }

    @Test
    void disconnectsResubscribesAndStopsItsTimer() {
        LiveConnection connection = new LiveConnection(strategy);
        connection.subscribe("ES");
        connection.subscribe("NQ");
        Timer timer = new Timer(true);
        new ReconnectTask(connection, timer).run();
        // The first two entries come from the subscribe calls above; the last three come from the
        // run.
        assertEquals(List.of("subscribe ES", "subscribe NQ", "disconnect", "subscribe ES", "subscribe NQ"), calls);
        assertThrows(IllegalStateException.class, () -> scheduleOn(timer));
    }

    @Test
    void withoutStrategyOnlyLogsAndTheTimerGoesOn() {
        Timer timer = new Timer(true);
        new ReconnectTask(new LiveConnection(null), timer).run();
        scheduleOn(timer);
        // Cancelling ends the timer's thread once the probe has shown the timer still accepts
        // tasks.
        timer.cancel();
    }

    @Test
    void scheduledReconnectRunsOnTheTimer() throws InterruptedException {
        new LiveConnection(strategy).scheduleReconnect(10, 1_000);
        assertTrue(disconnected.await(5, TimeUnit.SECONDS));
    }
}
