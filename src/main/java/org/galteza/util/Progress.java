package org.galteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a long-running operation's percentage completion. 
 * <p>An operation can represent its progress as a single number (0..1), or as a
 * set of dependencies with different weightings.
 * Dependencies can either be manually controlled (progress for each operation is manually 
 * updated), or polled (returns either a float or a pair of ints representing the progresss)
 * <p>Dependencies can be arranged into a tree (Progress objects can
 * have child dependencies).
 */

public class Progress {

	/**
	 * Null until the first addDependency, and set back to null by reset.
	 */
	private List<Progress> dependencies;
	/**
	 * Weight above 0 marks this Progress as attached to a parent, and blocks adding it to a second
	 * one until it is removed or reset.
	 */
	private float weight;
	/**
	 * Sum of dependency weights. This Progress's own value gets whatever is left of 1, floored at
	 * 0 in get().
	 */
	private float dependencyTotal;
	/**
	 * Stored normalised to 0..1, or NaN. It is volatile because the poller thread writes it.
	 */
	private volatile float value;
	private volatile float max = 1;
	private volatile boolean stopped;
	private Thread poller;

	/**
	 * Add a new dependency with the given weight. The progress of the dependency
	 * will be counted towards the progress of the <code>Progress</code> depending
	 * on how much weight it has.
	 * @param dependency Another Progress
	 * @param weight the fraction of this Progress that the dependency accounts for,
	 * greater than 0 and less than 1.
	 * @throws IllegalArgumentException if weight is not a number, is not between 0 and 1
	 * (exclusive), or the dependency already has a weight
	 */
	public synchronized void addDependency(Progress dependency, double weight) {
		if (this.dependencies == null) {
			this.dependencies = new ArrayList<>();
		}
		// weight != weight is true only for NaN.
		if (weight != weight || weight <= 0 || weight >= 1 || dependency.weight > 0) {
			throw new IllegalArgumentException();
		}
		dependency.weight = (float)weight;
		dependencyTotal += weight;
		dependencies.add(dependency);
	}

	/**
	 * Remove the given dependency from the list of dependencies of this Progress.
	 * @param dependency Another Progress
	 */
	public synchronized void removeDependency(Progress dependency) {
		if (dependencies != null && dependencies.remove(dependency)) {
			dependencyTotal -= dependency.weight;
			dependency.weight = 0;
		}
	}
	
	/**
	 * Set the manual value of this Progress. This only applies if the Progress
	 * was not set up to use a poller through either {@link #poll(int [])} or
	 * {@link #poll(float [])} 
	 * @param value A value between 0 and the current value returned from {@link #getMax()}
	 * @see #setMax(double)
	 */
	public synchronized void set(double value) {
		float max = this.max;
		// Stores value/max clamped to 0..1, while NaN passes through unclamped. For example, max
		// 10 and set(4) stores 0.4.
		value = (max==0?0:(value==value?Math.min(1,Math.max(0,value / max)):value));
		this.value = (float)value;
	}
	
	/**
	 * Set the current value to the previous value plus one. The new value is set using {@link #set(double)}.
	 * There is no return value because this doesn't work with polled Progresses.
	 */
	public synchronized void increment() {
		// Multiplying by max recovers the raw count. For example, max 10 and value 0.4 give 4,
		// then set(5) stores 0.5.
		float last = value * max;
		set(last + 1);
	}

	/**
	 * Establish a maximum to be used to calculate the value provided by {@link #set(double)}, 
	 * and returned by {@link #getLast()}. The current value is unaltered. Defaults to 1.
	* @param max the nominated maximum progress value, for example the number of items to be 
	 * processed by this Progress
	 */
	public synchronized void setMax(double max) {
		// Any max below 1, including 0 and negatives, becomes 1.
		this.max = (float)(max<1?1:max);
	}

	/**
	 * Return the current maximum set by {@link #setMax(double)}
	* @see #setMax(double)
	 */
	public synchronized float getMax() {
		return max;
	}

	/**
	 * Return the value of this Progress as a number between 0 (not started) and 1 (finished). 
	 * If the Progress has dependencies, the number returned is a weighted average of its own 
	 * value and that of its dependencies. The weighting for dependencies is bound by the following 
	 * equations: <code>sum(dependencyWeights) + ownWeight == 1</code> and <code>ownWeight > 0</code>; 
	 * the weighting allocated to the value set by {@link #set(double)} is whatever is left 
	 * over.
	 * @see #getLast()
	 */
	public synchronized float get() {
		// For example, own value 0.5 and one dependency of weight 0.4 at 1.0 give 0.5*0.6 +
		// 1.0*0.4 = 0.7.
		float total = value * Math.max(0, 1 - dependencyTotal);
		List dd = dependencies;
		if (dd != null) {
			for (int i=0;i<dd.size();i++) {
				Progress p = (Progress)dd.get(i);
				if (p != null) {
					// Recurses into each dependency, taking its lock while this one is held.
					total += p.get() * p.weight;
				}
			}
		}
		return total;
	}

	/**
	 * Return the own value of this Progress scaled by {@link #getMax()}, so between 0 and
	 * the current maximum.
	 */
	public synchronized float getLast() {
		return value * max;
	}
	
	/**
	 * Start a daemon thread that reads the polled array every 100ms and stores it as the
	 * current value. Exactly one of the arrays is expected to be non-null.
	 * @throws IllegalStateException if polling has already been started on this Progress
	 */
	private synchronized void startPolling(final float[] floatpoll,final int[] intpoll) {
		// poller is never cleared, not even by reset, so polling can start only once per object.
		if (poller != null) {
			throw new IllegalStateException();
		}
		poller = new Thread() {
			public void run() {
				while (!stopped) {
					try {
						Thread.sleep(100);
						synchronized (Progress.this) {
						if (stopped) {
							continue;
						}
						if (floatpoll != null) {
							// NaN is stored as-is, and other values are clamped to 0..1.
							value = (floatpoll[0]==floatpoll[0] ? Math.max(0,Math.min(1,floatpoll[0])) : floatpoll[0]);
						} else {
							// A zero denominator yields NaN. For example, {3,4} gives 0.75.
							value = (intpoll[1] == 0 ? Float.NaN : Math.max(0,Math.min(1,(float)intpoll[0]/intpoll[1])));
						}
						}
					} catch (InterruptedException e) {
					}
				}
				stopped = false;
			}
		};
		poller.setDaemon(true);
		poller.start(); 
	}

	/**
	 * Set up a polled Progress. The float array must be precisely one element. 
	* @param progress a polled Progress array.
	 * @throws IllegalStateException if polling has already been started on this Progress.
	 * @throws IllegalArgumentException if the array is not one element big.
	 */
	public synchronized void poll(float[] progress) {
		if (progress.length != 1) {
			throw new IllegalArgumentException();
		}
		startPolling(progress,null);
	}

	/**
	 * Set up a polled Progress. The int[] array must be precisely two elements. 
	* @param progress a polled Progress array.
	 * @throws IllegalStateException if polling has already been started on this Progress.
	 * @throws IllegalArgumentException if the array is not two elements big.
	 */
	public synchronized void poll(int[] progress) {
		if (progress.length != 2) {
			throw new IllegalArgumentException();
		}
		startPolling(null,progress);
	}

	/**
	 * Reset the progress to initial (zero) value and clear the dependency list. 
	* <p>Resetting the object has the following effects:
	 * <ul>
	* <li><code>{@link #get}()</code> returns 0</li>
	 * <li><code>{@link #getMax}()</code> returns 1</li>
	 * <li><code>{@link #getLast}()</code> returns 0</li>
	 * <li>All the dependencies are removed, and their weightings set to 0</li>
	 * </ul>
	 * If the Progress has a polling method set, the polling is stopped. Polling can't be
	 * started again on the same object, so afterwards use {@link #set(double)} to set its value.
	 */
	 public synchronized void reset() {
		if (poller != null) {
			// stopped is set before the interrupt, so the loop exits once the sleep is cut short.
			stopped = true;
			synchronized(poller) {
				poller.interrupt();
			}
		}
		dependencyTotal = 0;
		value = 0;
		max = 1;
		if (dependencies != null) {
			for (int i=0;i<dependencies.size();i++) {
				Progress dd = (Progress)dependencies.get(i);
				// Each dependency is reset recursively, and its weight is cleared so it can be
				// added to another parent.
				dd.reset();
				dd.weight = 0;
			}
			dependencies = null;
		}
	}

	/**
	 * Reset the progress to an initial (zero) value, and set the current value to 1. This
	 * method is the same as calling <pre>
	reset();
	set(1);
	* </pre>
	 */
	public synchronized void complete() {
		reset();
		// max is 1 after reset, so storing 1 directly matches set(1).
		value = 1;
	}
}
