package org.galteza.util;

import java.util.Arrays;

/**
 * The queue of a {@link Timer}: a binary heap of tasks ordered by their next run time.
 * Callers synchronize on the queue.
 */
class TaskQueue {

    private TimerTask[] heap = new TimerTask[16];
    private int size;

    void add(TimerTask task) {
        if (size == heap.length) {
            heap = Arrays.copyOf(heap, size * 2);
        }
        heap[size] = task;
        up(size++);
    }

    /**
     * Return the task that runs first, or null if the queue is empty
     */
    TimerTask getMin() {
        return size == 0 ? null : heap[0];
    }

    void removeMin() {
        heap[0] = heap[--size];
        heap[size] = null;
        down(0);
    }

    /**
     * Set the next run time of the first task and move it to its place
     */
    void rescheduleMin(long time) {
        heap[0].nextExecutionTime = time;
        down(0);
    }

    boolean isEmpty() {
        return size == 0;
    }

    void clear() {
        Arrays.fill(heap, 0, size, null);
        size = 0;
    }

    private void up(int i) {
        while (i > 0) {
            int p = (i - 1) / 2;
            if (heap[p].nextExecutionTime <= heap[i].nextExecutionTime) {
                break;
            }
            swap(i, p);
            i = p;
        }
    }

    private void down(int i) {
        for (;;) {
            int c = 2 * i + 1;
            if (c >= size) {
                break;
            }
            if (c + 1 < size && heap[c + 1].nextExecutionTime < heap[c].nextExecutionTime) {
                c++;
            }
            if (heap[i].nextExecutionTime <= heap[c].nextExecutionTime) {
                break;
            }
            swap(i, c);
            i = c;
        }
    }

    private void swap(int a, int b) {
        TimerTask t = heap[a];
        heap[a] = heap[b];
        heap[b] = t;
    }
}
