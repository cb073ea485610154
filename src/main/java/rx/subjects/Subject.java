/*
 * Multicasts values pushed into it as an Observer to every observer subscribed through its lazily
 * built Observable, with registration and delivery guarded by one lock. After onCompleted or
 * onError it marks itself completed and unsubscribes, and later subscribers are sent the stored
 * error or a completion instead of being registered. getValue blocks until the first onNext and
 * then returns the last value recorded. Package-private hooks let subclasses act on subscription,
 * completion and each value, and onNextHook can stop delivery by returning false.
 */
package rx.subjects;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Consumer;

public class Subject<T> extends Observer<T> {
	

    /**
     * Count of one, released by the first onNextHook call; later calls leave it at zero, so
     * getValue waits only until the first value.
     */
    final  CountDownLatch latch = new CountDownLatch(1);
    T value;
    private final AtomicReference<Observable<T>> asObservable;
   
	private final Object gate = new Object();
    private final Collection<Observer<? super T>> observers = new CopyOnWriteArraySet<>();
    private boolean completed = false;
    private Throwable error;


    
    public Subject() {
		// Unsubscribing drops all registered observers under the same lock used for delivery.
		_subscription = new Subscription( () -> {
	               
	                synchronized (gate) {
	                    observers.clear();
	                }
	            });
			this.asObservable = new AtomicReference<>();
	}

    void onSubscribeWhenCompletedHook(Observer<? super T> observer){
    	
    	
    }

    void onSubscribeHook(Observer<? super T>observer){
    	
    	
    	
    }
    void onCompletedHook(Observer<? super T> observer){
    	
    	
    }

    /**
     * Stores the value for getValue and releases its waiters; the result decides whether onNext
     * forwards the value to observers.
     */
    boolean onNextHook(T value){
    	 this.value = value;
        latch.countDown();
        return true;
    }


    public final Subscription subscribe(Consumer<? super T> onNext) {
        return   asObservable().subscribe(onNext);
    }

   
    public final void  subscribe(Observer<? super T> observer) {
		 asObservable().subscribe(observer);
	}

    
    @Deprecated
    public final Subscription subscribe( Consumer<? super T> onNext,  Consumer<Throwable> onError){
        return asObservable().subscribe(onNext, onError);
    }
   
    @Deprecated
    public final Subscription subscribe( Consumer<? super T> onNext,  Consumer<Throwable> onError,  Runnable onCompleted) {
        return asObservable().subscribe(onNext, onError, onCompleted);
    }


    public Observable<T> asObservable() {
        Observable<T> observable = asObservable.get();
        if (observable == null) {
            observable = Observable.create(observer -> {
            	 synchronized (Subject.this.gate) {
            		// A live subject registers the observer and attaches a Subscription that
            		// removes it again; an unsubscribed but not completed subject ignores the
            		// subscriber without signalling anything.
            		if(!completed && !isUnsubscribed()){
            			Subscription subscription = new Subscription( () -> {
                            
                            synchronized (Subject.this.gate) {
                                observers.remove(observer);
                            }
                        });
                	 	observer.add(subscription);
                        observers.add(observer);
                        Subject.this.onSubscribeHook(observer);
                        return;
            		}else if ( !completed && isUnsubscribed()) {
            			return;
            		}
                }
            	// Reached only after termination; the replay runs outside the lock, and a stored
            	// error takes precedence over completion.
            	if( error != null) {
            		observer.onError( error);
            		
                }else {
                    Subject.this.onSubscribeWhenCompletedHook(observer);
                    observer.onCompleted();
                }
            		
                	
                });


            // If another thread installed an Observable first, that instance is returned so all
            // callers share one.
            if (!asObservable.compareAndSet(null, observable)) {
                return asObservable.get();
            } 
        } 
        return observable;
    }


    @Override
    public void onCompleted() {
        synchronized (gate) {
            if (!isUnsubscribed()) {
                for (Observer<? super T> observer : observers) {
                	Subject.this.onCompletedHook(observer);
                    observer.onCompleted();
                }
                // Set before unsubscribing so subscribers arriving afterwards take the replay path
                // in asObservable.
                completed = true;
                unsubscribe();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        synchronized (gate) {
            if (!isUnsubscribed()) {
                for (Observer<? super T> observer : observers) {
                    observer.onError(e);
                }
                completed = true;
                // Stored so late subscribers receive this error rather than onCompleted.
                error = e;
                unsubscribe();
            }
            
        }
    }

    @Override
    public void onNext(T value) {
        synchronized (gate) {
            if (!isUnsubscribed()) {
                if(Subject.this.onNextHook(value))
                for (Observer<? super T> observer : observers) {
                    observer.onNext(value);
                }
            }
           
        }

    }
    public T getValue()throws InterruptedException {
        
            latch.await();
       
        
        return value;
    }
    /**
     * Returns a count rather than a flag, zero after the unsubscribe action clears the set.
     */
    public int hasObservers(){
        return observers.size();
    }
}
