/*
 * Runs a callable's call on a new worker thread and delivers its result to finished on the thread
 * whose Looper this Handler was built with. Construct it, then call start once. interrupt drops a
 * result that is queued but not yet handled and interrupts the worker; the worker does not post
 * its result once it sees its interrupt flag.
 */
package com.mitatra.whereami.utilities;

import android.os.Handler;
import android.os.Message;

public final class NotifyThread<T> extends Handler {

	public static interface NotifyThreadCallable<T> {
		public T call(Object... args);
		public void finished(T result, Object... args);
	}
	
	/**
	 * The same message code carries both results and failures, which lets interrupt remove either
	 * kind with one call.
	 */
	private static final int FINISH_MESSAGE = 123;
	private Object[] mArgs = null;
	private Thread mThread = null;
	private NotifyThreadCallable<T> mListener = null;
	
	public NotifyThread(NotifyThreadCallable<T> callable, Object... args) {
		super();
		
		mArgs = args;
		mListener = callable;
		
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = mListener.call(mArgs);
				} catch (Throwable e) {
					// On failure, finished receives a null result. The throwable is not rethrown:
					// uncaught on the worker, it would kill the process.
					Message message = obtainMessage();
		    		message.what = FINISH_MESSAGE;
		    		message.obj = null;
		    		if (!Thread.currentThread().isInterrupted()) {
						NotifyThread.this.sendMessage(message);
					}
		    		return;
				}
				
				Message message = obtainMessage();
	    		message.what = FINISH_MESSAGE;
	    		message.obj = result;
	    		if (!Thread.currentThread().isInterrupted()) {
					NotifyThread.this.sendMessage(message);
				}
			}
		});
		
	}
	
	public void start() {
		mThread.start();
	}

	public boolean isAlive() {
		return mThread.isAlive();
	}

	public void interrupt() {
		// Removing queued messages first drops a result that was already sent but not yet handled.
		removeMessages(FINISH_MESSAGE);
		mThread.interrupt();
	}
	
    @SuppressWarnings("unchecked")
	@Override
    public void handleMessage(Message inputMessage) {
    	super.handleMessage(inputMessage);
    	// A null here also follows when call threw, so a null result and a failure look the same
    	// to finished.
    	mListener.finished((T) inputMessage.obj, mArgs);
    }
    
}
