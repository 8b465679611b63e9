/*
 * Extends the JDK log record so that the source class and method are worked out from the call
 * stack on first read, unless a setter ran first. It also adds an XML Locator and a thread that
 * starts as the constructing thread.
 */
package org.galteza.util.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.xml.sax.Locator;

public class ExtendedLogRecord extends LogRecord {

	private static final long serialVersionUID = 3377799438813096418L;
	private transient boolean sourceInferencePending = true;
	/**
	 * Transient, so a record restored from serialization holds null here.
	 */
	private transient Thread realThread;
	private Locator locator;

	public ExtendedLogRecord(Level level, String message) {
		super(level, message);
		setRealThread(Thread.currentThread());
	}

	public void setLocator(Locator locator) {
		this.locator = locator;
	}

	public Locator getLocator() {
		return locator;
	}

	public void setRealThread(Thread thread) {
		this.realThread = thread;
	}

	public Thread getRealThread() {
		return realThread;
	}

	@Override
	public void setSourceClassName(String sourceClassName) {
		super.setSourceClassName(sourceClassName);
		sourceInferencePending = false;
	}

	@Override
	public void setSourceMethodName(String sourceMethodName) {
		super.setSourceMethodName(sourceMethodName);
		sourceInferencePending = false;
	}

	@Override
	public String getSourceClassName() {
		if (sourceInferencePending) {
			inferCaller();
		}
		return super.getSourceClassName();
	}

	@Override
	public String getSourceMethodName() {
		if (sourceInferencePending) {
			inferCaller();
		}
		return super.getSourceMethodName();
	}

	// Finds the first stack frame after java.util.logging.Logger that is outside this logging package
	private synchronized void inferCaller() {
		// Cleared before the scan so that a stack with no matching frame is not walked again on
		// later getter calls.
		sourceInferencePending = false;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		int ix;
		for (ix = 0; ix < stack.length; ix++) {
			if (stack[ix].getClassName().equals("java.util.logging.Logger")) {
				// Step past the first Logger frame. If no Logger frame exists, ix ends at
				// stack.length and nothing is set.
				ix++;
				break;
			}
		}
		for (; ix < stack.length; ix++) {
			StackTraceElement frame = stack[ix];
			String cname = frame.getClassName();
			// The prefix test also skips frames in subpackages of this package.
			if (!cname.startsWith("org.galteza.util.log.")) {
				setSourceClassName(cname);
				setSourceMethodName(frame.getMethodName());
				return;
			}
		}
	}
}
