package rx.schedulers;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;

/**
 * A clock in nanoseconds that only moves on advanceTimeBy. Work queued by its workers runs then,
 * in order of due time and, at one time, in the order it was queued.
 */
public class VirtualTimeScheduler extends Scheduler {
    final PriorityQueue<ScheduledRunnable> queue = new PriorityQueue<>();
    private long time = 0;
    private long queued = 0;

    @Override
    public Worker createWorker() {
        return new VirtualTimeWorker(this);
    }

    public long now() {
        return time;
    }

    /**
     * Runs the work that falls due up to the new time, work queued meanwhile included, with the
     * clock set to each one's due time, then leaves the clock at the new time.
     */
    public void advanceTimeBy(long delay, TimeUnit unit) {
        final long end = time + unit.toNanos(delay);
        while (!queue.isEmpty() && queue.peek().time <= end) {
            ScheduledRunnable next = queue.poll();
            time = next.time;
            next.action.run();
        }
        time = end;
    }

    class ScheduledRunnable implements Comparable<ScheduledRunnable> {
        final int id;
        final long time;
        final Runnable action;
        final long order = queued++;

        ScheduledRunnable(int id, long time, Runnable action) {
            this.id = id;
            this.time = time;
            this.action = action;
        }

        int id() {
            return id;
        }

        @Override
        public int compareTo(ScheduledRunnable that) {
            int byTime = Long.compare(time, that.time);
            return byTime != 0 ? byTime : Long.compare(order, that.order);
        }
    }
}
