package com.jd.jim.cli.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 对了一层壳，为了避免频繁调用 size()方法
 */
public class MyConcurrentLinkedQueue<E> {

	private static final AtomicInteger sequence_counter = new AtomicInteger(0);

	private final int sequenceId = sequence_counter.incrementAndGet();

	private final Queue<E> queue;

	public MyConcurrentLinkedQueue() {
		super();
		queue = new ConcurrentLinkedQueue<E>();
	}

	/**
	 * Counter updates are not atomic with the queue changes, so the count can briefly differ from
	 * the real contents.
	 */
	private AtomicInteger size = new AtomicInteger();

	private static final long serialVersionUID = -6748053503189858297L;

	/**
	 * A poll that decrements before the add of its element has counted it can push the count
	 * below zero. Negative values are reported as 0.
	 */
	public int size() {
		int currentSize = size.get();
		return currentSize > 0 ? currentSize : 0;
	}

	public E poll() {
		E e = queue.poll();
		if (null != e) {
			size.decrementAndGet();
		}
		return e;
	}

	/**
	 * A null element returns false instead of being added.
	 */
	public boolean add(E e) {
		if (null == e) {
			return false;
		}
		if (queue.add(e)) {
			size.incrementAndGet();
			return true;
		}
		return false;
	}

	/**
	 * Removes one occurrence per element and returns false if any is missing. A null collection
	 * returns true.
	 */
	public boolean removeAll(Collection<?> c) {
		boolean allSuccessRemove = true;
		if (null != c) {
			for (Iterator<?> iterator = c.iterator(); iterator.hasNext();) {
				if (queue.remove(iterator.next())) {
					size.decrementAndGet();
				} else {
					allSuccessRemove = false;
				}
			}
		}
		return allSuccessRemove;
	}

	/**
	 * Polls every element, so the count follows each removal and an element added meanwhile is
	 * either removed and uncounted or kept and counted.
	 */
	public void clear() {
		while (poll() != null) {
		}
	}

	public boolean addAll(Collection<? extends E> c) {
		if (null == c) {
			return false;
		}
		if (queue.addAll(c)) {
			size.addAndGet(c.size());
			return true;
		}
		return false;
	}

	public boolean contains(Object o) {
		return queue.contains(o);
	}

	/**
	 * Reads the queue itself, so the result can momentarily disagree with size().
	 */
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public E peek() {
		return queue.peek();
	}

	@Override
	public String toString() {
		return "queue:" + sequenceId;
	}

}
