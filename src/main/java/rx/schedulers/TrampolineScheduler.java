package rx.schedulers;

import rx.Scheduler;

/**
 * Each worker runs work on the calling thread; work scheduled from running work runs after it.
 */
public class TrampolineScheduler extends Scheduler {
    @Override
    public Worker createWorker() {
        return new TrampolineWorker(this);
    }
}
