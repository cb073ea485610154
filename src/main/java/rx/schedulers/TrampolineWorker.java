package rx.schedulers;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.Subscription;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

class TrampolineWorker extends Scheduler.Worker {
    ConcurrentLinkedQueue<Runnable> queue;
    AtomicInteger pending;
    final TrampolineScheduler scheduler;

    TrampolineWorker(TrampolineScheduler scheduler) {
        scheduler.super();
        this.scheduler = scheduler;
        // The lambda reads the queue field when it is invoked, so assigning the queue afterwards
        // is fine.
        this.add(new Subscription(() -> queue.clear()));
        queue = new ConcurrentLinkedQueue<>();
        pending = new AtomicInteger(0);
    }

    @Override
    public Subscription schedule(Runnable work) {
        // Cancelling only removes work that has not yet started.
        final Subscription subscription = new Subscription(() -> queue.remove(work));
        queue.add(work);

        // a drain loop is already running further up the stack; it will pick this up
        if (pending.incrementAndGet() > 1)
            return subscription;

        // Loops once per pending count, so work scheduled from inside a running item also runs
        // before the outermost call returns. Work that throws still counts as done; the first
        // failure is rethrown once the loop ends.
        RuntimeException failure = null;
        do {
            // Cancelled work may have emptied the queue; the count still drops.
            try {
                if (!queue.isEmpty())
                    queue.remove().run();
            } catch (RuntimeException e) {
                if (failure == null)
                    failure = e;
            }
        }
        while (pending.decrementAndGet() > 0);

        if (failure != null)
            throw failure;
        return subscription;
    }

    @Override
    public Subscription schedule(Runnable action, long delay, TimeUnit unit) {
        // Delayed and periodic scheduling are unsupported.
        throw new NotImplementedException();
    }

    @Override
    public Subscription schedulePeriodically(Runnable action, long initialDelay, long period, TimeUnit unit) {
        throw new NotImplementedException();
    }
}
