/*
 * Timer task that disconnects the owner's strategy, resubscribes and then cancels and purges its
 * timer when a strategy exists; when the strategy is null it only logs and leaves the timer
 * running.
 */
package io.github.belsatia;

import java.util.Timer;
import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final Timer timer;
    final LiveConnection owner;
    ReconnectTask(LiveConnection owner,Timer timer) {
        this.timer = timer;
        this.owner = owner;
    }

    public void run() {
        if (owner.strategy != null) {
            owner.strategy.disconnect();
            owner.resubscribe();
            timer.cancel();
            timer.purge();
        } else  {
            LiveConnection.LOG.info("Strategy is null. Reconnection stopped");
        }
    }
}
