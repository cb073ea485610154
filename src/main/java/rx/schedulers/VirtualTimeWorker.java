/*
 * Queues actions on a virtual-time scheduler, tagging each with this worker's hashCode as its id
 * and a due time in nanoseconds taken from scheduler.now(). Each returned Subscription removes
 * only its own entry from the shared queue, while unsubscribing the worker removes every entry
 * with its id. Periodic work is a runnable that queues itself again after each run until its
 * subscription is unsubscribed.
 */
package rx.schedulers;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;
import rx.Subscription;

class VirtualTimeWorker extends Scheduler.Worker {
	final  VirtualTimeScheduler scheduler;

	VirtualTimeWorker( VirtualTimeScheduler scheduler) {
		// Worker is an inner class of Scheduler, so the given scheduler is passed as its enclosing
		// instance.
		scheduler.super();
this.scheduler = scheduler;

		// drop every queued action of this worker on unsubscribe
		add(new Subscription(() -> {
			
			  Iterator<VirtualTimeScheduler.ScheduledRunnable> actions = scheduler.queue.iterator();
	            while (actions.hasNext()) {
	                // Matching on hashCode leaves entries queued by other workers of the same
	                // scheduler in place.
	                if (actions.next().id() == hashCode()) {
	                    actions.remove();
	                }
	            }
    	}));
    }

    @Override
    public Subscription schedule( Runnable action) {
         VirtualTimeScheduler.ScheduledRunnable _action = scheduler.new ScheduledRunnable(hashCode(), scheduler.now(), action);
        scheduler.queue.add(_action);
        return new Subscription(() ->
            	 scheduler.queue.remove(_action)
        );
    }

    @Override
    public Subscription schedule( Runnable action,  long delay,  TimeUnit unit) {
         // The due time is kept in nanoseconds: a 2 ms delay at time 0 gives 2,000,000 ns.
         VirtualTimeScheduler.ScheduledRunnable _action = scheduler.new ScheduledRunnable(hashCode(), scheduler.now() + TimeUnit.NANOSECONDS.convert(delay, unit), action);
        scheduler.queue.add(_action);
        return new Subscription(() ->
           
        scheduler.queue.remove(_action)       
        );
    }

    @Override
    public Subscription schedulePeriodically(Runnable action, long initialDelay, long period, TimeUnit unit)  {
         // Holds the Subscription of whichever run is queued next; each run replaces it with the
         // one for its successor.
         AtomicReference<Subscription> current = new AtomicReference<Subscription>();
         Subscription subscription = new Subscription(() -> {
            
            // Removes only the pending run, and the flag checked in run() keeps a run already
            // executing from queuing another.
            current.get().unsubscribe();
        } 
        );
         VirtualTimeScheduler.ScheduledRunnable _action = scheduler.new ScheduledRunnable(hashCode(), scheduler.now() + TimeUnit.NANOSECONDS.convert(initialDelay, unit), 
        		 
        		 new Runnable () {
        			 
        			 public void run() {
        				
        		         action.run();
        		         // Checking here ends the chain; with initialDelay 1 s and period 2 s from
        		         // time 0, the first run is due at 1 s and, if now() reads 1 s when it
        		         // reschedules, the next at 3 s.
        		         if (!subscription.isUnsubscribed()) {
        		             current.set(schedule(this, period, unit));
        		         }
        			 }
        		 }
        		 
        		 );
        scheduler.queue.add(_action);
        current.set(new Subscription(() ->
            
                scheduler.queue.remove(_action)
            
        ));
        return subscription;
    }
}
