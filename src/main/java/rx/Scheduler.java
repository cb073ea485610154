package rx;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {

    public abstract Worker createWorker();

    /**
     * Each schedule call returns the Subscription that cancels that work. Unsubscribing the worker
     * ends it.
     */
    public abstract class Worker extends Subscription {
        public abstract Subscription schedule(Runnable action);

        public abstract Subscription schedule(Runnable action, long delay, TimeUnit unit);

        public abstract Subscription schedulePeriodically(Runnable action, long initialDelay, long period, TimeUnit unit);
    }
}
