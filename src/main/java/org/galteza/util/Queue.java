package org.galteza.util;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A first-in, first-out queue: {@link #pop} returns the items in the order {@link #push}
 * added them.
 */
public class Queue<T> {

    private final LinkedList<T> items = new LinkedList<T>();

    /** Add an item at the end of the queue */
    public void push(T item) {
        items.addLast(item);
    }

    /**
     * Remove and return the item at the front of the queue
     * @throws NoSuchElementException if the queue is empty
     */
    public T pop() {
        return items.removeFirst();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
