/*
 * Runs work on one daemon thread owned by this worker, returning per job a Subscription that
 * cancels it with interruption. Unsubscribing the worker shuts the executor down; a failed
 * submission, such as rejection after shutdown, yields a plain Subscription instead of an
 * exception.
 */
package rx.schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;

class NewThreadWorker extends Scheduler.Worker {
    final ScheduledThreadPoolExecutor thread;
    final NewThreadScheduler scheduler;

    NewThreadWorker(NewThreadScheduler scheduler) {
        // Worker is an inner class of Scheduler, so this qualified super call binds the worker to
        // its scheduler instance.
        scheduler.super();
        this.scheduler = scheduler;
        // single daemon thread so pending work never keeps the JVM alive
        thread = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });
        this.add(new Subscription(() -> this.thread.shutdown()));
    }



    @Override
    public Subscription schedule(Runnable action) {
        try {
            final Future<?> job = thread.submit(action);
            return new Subscription(() -> job.cancel(true));
        }
        catch (Throwable error) {
            return new Subscription();
        }
    }

    @Override
    public Subscription schedule(Runnable action, long delay, TimeUnit unit) {
        try {
            final Future<?> job = thread.schedule(action, delay, unit);
            return new Subscription(() -> job.cancel(true));
        }
        catch (Throwable error) {
            return new Subscription();
        }
    }

    @Override
    public Subscription schedulePeriodically(Runnable action, long initialDelay, long period, TimeUnit unit) {
        try {
            // Runs start at initialDelay, then initialDelay + period, and so on; an overrunning
            // run delays the next one rather than overlapping it.
            final Future<?> job = thread.scheduleAtFixedRate(action, initialDelay, period, unit);
            return new Subscription(() -> job.cancel(true));
        }
        catch (Throwable error) {
            return new Subscription();
        }
    }
}
