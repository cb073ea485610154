package rx.schedulers;

import rx.Scheduler;

/**
 * Each worker runs its work on a thread of its own.
 */
public class NewThreadScheduler extends Scheduler {
    @Override
    public Worker createWorker() {
        return new NewThreadWorker(this);
    }
}
