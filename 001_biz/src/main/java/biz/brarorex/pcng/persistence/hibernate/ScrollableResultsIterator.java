/*
 * Adapts Hibernate ScrollableResults to an Iterator that reads one row ahead. It closes the
 * results once they run out, so a loop that reaches the end releases them without an explicit
 * close. close can be called any number of times and swallows errors from the underlying close.
 */
package biz.brarorex.pcng.persistence.hibernate;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.hibernate.ScrollableResults;

public class ScrollableResultsIterator<T> implements Iterator<T>, AutoCloseable {

	
	protected ScrollableResults<T> results;
	protected boolean closed;
	protected T nextRow;
	
	public ScrollableResultsIterator(ScrollableResults<T> results) {
		if (results == null) {
			throw new IllegalArgumentException("results cannot be null");
		}
		this.results = results;
		this.closed = false;
		this.nextRow = null;
	}

	@Override
	public boolean hasNext() {
		// A row already buffered is kept rather than advancing, so repeated hasNext calls do not
		// skip rows.
		if (this.nextRow == null && !this.closed) {
			if (this.results.next()) {
				this.nextRow = this.results.get();
			} else {
				this.close();
			}
		}
		return (this.nextRow != null);
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException("no more results");
		}
		final T result = this.nextRow;
		this.nextRow = null;
		return result;	
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Cannot remove object from results");
	}

	@Override
	public void close() {
		if (!this.closed) {
			if (this.results != null) {
				try {
					this.results.close();
				} catch (Exception e) {
					// do nothing on close failure
				}
			}
			this.results = null;
		}
		this.closed = true;
	}
	
	public boolean isClosed() {
		return this.closed;
	}

	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}

	
	
}
