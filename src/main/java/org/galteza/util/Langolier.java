/*
 * Runs registered actions after their parent objects become phantom reachable, mainly to delete
 * temporary files. Each registration is a CleanupReference stored as a key in a concurrent map,
 * which keeps the reference itself reachable so the collector can enqueue it. One daemon thread is
 * started on demand. It drains the shared queue, runs the actions whose references are still in
 * the map, and exits once the map is empty or shutdown has begun. A shutdown hook, installed once,
 * runs the still-registered actions marked runAtExit.
 */
package org.galteza.util;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caretaker of Temporary Files. At the appropriate point in the 
 * garbage collection of a "parent" object, a Runnable can be passed
 * Langolier to call afterwards. 
 */
public class Langolier {

    private final static ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
    private final static Map<CleanupReference,Object> references = new ConcurrentHashMap<CleanupReference,Object>();
    private static Thread cleanupThread;
    private static volatile boolean shuttingDown;
    private static Thread shutdownHook;

    private Langolier() { }
    
    /**
     * Delete a File when the object passed as "parent" is garbage-collected,
     * using the <a href='Langolier.html#cleanup(java.lang.Object,%20java.lang.Runnable)'>cleanup</a>()
     * method.
     */
    public static void deleteFile(Object parent, File f) {
	// Only the path is captured, so the action holds no reference to parent.
	final String filename = f.getAbsolutePath();
	cleanup(parent, new Runnable() {
	    public void run() {
		File file = new File(filename);
		if (file.exists()) {
		    int retries = 0;
		    // A failed delete is retried every 50 ms up to 20 times, about one second in total,
		    // and is abandoned at once when shutdown has begun.
		    while (!file.delete()) {
			if (shuttingDown || retries >= 20) {
			    return;
			}
			try {
			    Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			retries++;
		    }
		}
	    }
	    public String toString() {
		return "delete:"+filename;
	    }
	}, true);
    }

    /**
     * Returns the names of the currently registered cleanup actions.
     */
    public static String[] list() {
	// The key set is copied first so the array length matches the entries actually read, even
	// while registrations change.
	List<CleanupReference> l = new ArrayList<CleanupReference>(references.keySet());
	String[] a = new String[l.size()];
	for (int i=0;i<a.length;i++) {
	    a[i] = l.get(i).name();
	}
	return a;
    }

    /**
     * Register a Runnable to be run after its parent object has been
     * garbage collected.
     */
    public static void cleanup(final Object parent, final Runnable r) {
	cleanup(parent, r, false);
    }

    /**
     * The action must not refer to parent, because the map holds the action strongly; such a
     * reference would keep parent reachable and the action would never run.
     */
    public static void cleanup(final Object parent, final Runnable r, boolean runAtExit) {
	references.put(new CleanupReference(parent, r, runAtExit), "");

	// A thread is started only when none is running, which replaces one that exited after the map
	// emptied.
	synchronized(Langolier.class) {
	    if (cleanupThread == null) {
		cleanupThread = new Thread("Acme-Langolier") {
		    public void run() {
                        CleanupReference ref;
			while (true) {
			    synchronized(Langolier.class) {
				// Checked under the class lock, so a concurrent cleanup() either sees this thread
				// still set or finds null and starts a new one.
				if (references.isEmpty() || shuttingDown) {
				    cleanupThread = null;
				    return;
				}
			    }
			    do {
                                ref = (CleanupReference)referenceQueue.poll();
                                if (ref != null && !shuttingDown) {
                                    // The action runs only if the entry is still registered, so
                                    // actions cancelled by remove() or shutdown() are skipped.
                                    if (references.keySet().remove(ref)) {
                                        try {
                                            ref.cleanup();
                                        } catch (Throwable t) {
                                        }
                                    }
                                    ref.clear();
                                }
			    } while (ref != null);
			    // Waits up to 5 seconds between polls; shutdown() wakes it early.
			    try {
			        synchronized(referenceQueue) {
				    referenceQueue.wait(5000);
			        }
			    } catch (Exception e) { }
			}
		    }
		};
		cleanupThread.setDaemon(true);
		try {
		    cleanupThread.setPriority(3);
		} catch (Throwable e) { }
		cleanupThread.start();

		if (shutdownHook == null) {
		    shutdownHook = new Thread() {
			public void run() {
			    shuttingDown = true;
			    // Exit actions run whether or not their parent was collected. Setting shuttingDown
			    // first stops the cleanup thread and cuts deleteFile retries short.
			    for (Iterator<CleanupReference> it = references.keySet().iterator();it.hasNext();) {
				CleanupReference ref = it.next();
				if (ref.runAtExit) {
				    try {
					ref.cleanup();
				    } catch (Throwable t) {
				    }
				}
			    }
			}
		    };
		    try {
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		    } catch (Throwable e) {
		    }
		}
	    }
	}
    }

    /** 
     * Remove a cleanup operation, previously registered with
     * <a href='Langolier.html#cleanup(java.lang.Object,%20java.lang.Runnable)'>cleanup</a>()
     */
    public static void remove(Runnable r) {
	for (Iterator<CleanupReference> it = references.keySet().iterator(); it.hasNext(); ) {
	    // Matches by identity and removes only the first registration of that Runnable.
	    if (it.next().cleanupAction == r) {
		it.remove();
		break;
	    }
	}
    }

    /** 
     * Shut down Langolier cleanly: clears any remaining cleanup references
     * and wakes the cleanup thread so it can exit.
     */
    public static void shutdown() {
	// With the map empty, the woken thread exits on its next check and the shutdown hook finds
	// nothing to run.
	references.clear();
	synchronized(referenceQueue) {
	    referenceQueue.notifyAll();
	}
    }

    private static class CleanupReference extends PhantomReference<Object> { 
	private final Runnable cleanupAction;
	private final boolean runAtExit;
	public CleanupReference(Object ref, Runnable cleanupAction, boolean runAtExit) {
	    super(ref, referenceQueue);
	    this.cleanupAction = cleanupAction;
	    this.runAtExit = runAtExit;
	}
	public void cleanup() {
	    cleanupAction.run();
	}
	public String name() {
	    return cleanupAction.toString();
	}
    }

}
