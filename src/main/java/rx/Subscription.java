package rx;

import java.util.ArrayList;
import java.util.List;

/**
 * Unsubscribing runs the action once, then unsubscribes every subscription added to it. Later
 * calls do nothing. Safe to call from several threads.
 */
public class Subscription {
    private final Runnable action;
    private final List<Subscription> subscriptions = new ArrayList<>();
    private boolean unsubscribed = false;

    public Subscription() {
        this(() -> {});
    }

    public Subscription(Runnable action) {
        this.action = action;
    }

    public void unsubscribe() {
        final List<Subscription> added;
        synchronized (this) {
            if (unsubscribed) return;
            unsubscribed = true;
            added = new ArrayList<>(subscriptions);
            subscriptions.clear();
        }
        // Run outside the lock: the action and the added subscriptions may call back in.
        action.run();
        for (Subscription s : added) {
            s.unsubscribe();
        }
    }

    public synchronized boolean isUnsubscribed() {
        return unsubscribed;
    }

    /**
     * Keeps s, or unsubscribes it at once when this one is already unsubscribed.
     */
    public void add(Subscription s) {
        synchronized (this) {
            if (!unsubscribed) {
                subscriptions.add(s);
                return;
            }
        }
        s.unsubscribe();
    }

    /**
     * Takes s out and unsubscribes it.
     */
    public void remove(Subscription s) {
        synchronized (this) {
            subscriptions.remove(s);
        }
        s.unsubscribe();
    }
}
