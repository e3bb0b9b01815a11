/*
 * Tracks the symbols subscribed over a caller-supplied transport so they can be replayed after a
 * reconnect. Reconnecting runs on a daemon Timer that drives a ReconnectTask holding this
 * connection.
 */
package io.github.belsatia;

import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

public class LiveConnection {
    static final Logger LOG = Logger.getLogger(LiveConnection.class.getName());

    // The connection's transport, supplied by the caller of this library.
    public interface Strategy {
        void subscribe(String symbol);
        void disconnect();
    }

    final Strategy strategy;
    // Read by the reconnect timer's thread while callers may still subscribe.
    private final Set<String> subscriptions = new CopyOnWriteArraySet<>();

    public LiveConnection(Strategy strategy) {
        this.strategy = strategy;
    }

    public void subscribe(String symbol) {
        // The symbol is recorded before the transport call, so resubscribe still replays it if the
        // transport's subscribe throws; subscribing a symbol twice keeps one entry.
        subscriptions.add(symbol);
        strategy.subscribe(symbol);
    }

    void resubscribe() {
        // forEach walks a snapshot of the set, so a subscribe on another thread during the replay
        // does not disturb it.
        subscriptions.forEach(strategy::subscribe);
    }

    // Runs a ReconnectTask after delayMillis, then every periodMillis until it reconnects (it
    // cancels the timer then). The timer is returned so the caller can stop it.
    public Timer scheduleReconnect(long delayMillis, long periodMillis) {
        // A daemon thread, so a pending reconnect does not keep the JVM alive.
        Timer timer = new Timer("LiveConnection reconnect", true);
        // Runs with fixed-delay repetition; Timer rejects a negative delay, or a period of zero or
        // less, with IllegalArgumentException.
        timer.schedule(new ReconnectTask(this, timer), delayMillis, periodMillis);
        return timer;
    }
}
