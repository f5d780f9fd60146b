package solvelor;

import com.objy.db.app.ooId;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Consumer side of a relationship query: takes the ids that the producer puts into the queue, in
 * order, and resolves each to its object in the consumer's context. A failure of the producer is
 * raised here once the ids before it are taken.
 */
class QueryIterator<T> implements Iterator<T> {

	/**
	 * The longest extra delay in noticing that the producer has finished.
	 */
	private static final long WAIT_MILLIS = 100;

	private final DataContext context;
	private final BlockingQueue<ooId> queue;
	private final Future<?> producer;

	QueryIterator(DataContext context, BlockingQueue<ooId> queue, Future<?> producer) {
		this.context = context;
		this.queue = queue;
		this.producer = producer;
	}

	/**
	 * Waits until an id arrives or the producer is done. The wait is timed because the producer's
	 * last notification may come before its Future reports it done.
	 */
	@Override
	public boolean hasNext() {
		try {
			// wait needs the queue's monitor. The producer must notify on this same queue object.
			synchronized(queue) {
				while(queue.isEmpty() && !producer.isDone()) {
					queue.wait(WAIT_MILLIS);
				}
			}
			if(queue.isEmpty()) {
				// Rethrows the producer's failure, if it had one, only after every id has been
				// taken.
				producer.get();
				return false;
			}
			return true;
		} catch (InterruptedException e) {
			throw new SolvelorException("Interrupted while waiting for query results", e);
		} catch (ExecutionException e) {
			// The producer's own exception becomes the cause, not the ExecutionException.
			throw new SolvelorException("Query failed. " + e.getCause().getMessage(), e.getCause());
		}
	}

	@Override
	public T next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		// Only one thread may consume. With two, poll could find the queue empty and give null.
		final ooId id = queue.poll();
		// The id comes from the producer's session and is resolved in this context's session.
		return EntityBase.transactionWrappedReturn(context.getSession(), new Callable<T>() {
			@Override
			@SuppressWarnings("unchecked")
			public T call() throws Exception {
				return (T)context.getSession().objectFrom(id);
			}
		}, false);
	}
}
