package com.jalnetec.pal.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * This class uses android specified Looper implementation, so it can only run in the
 * android platform environment 
 *
 */
public class AndroidLooperThread extends Thread {

	public Handler mHandler;
    private Looper mLooper;
    private boolean mDestroyed;

    public void run() {
    	Looper.prepare();
    	synchronized (this) {
    		// A destroy() that came before the looper was ready ends the thread here.
    		if (mDestroyed) {
    			return;
    		}
    		mLooper = Looper.myLooper();
    		mHandler = new Handler() {
    			public void handleMessage(Message msg) {
    				
    			}
    		};
    		notifyAll();
    	}
    	Looper.loop();
    }

    /**
     * Between start() and the looper being ready, this waits for the looper, so the runnable is
     * not dropped.
     */
    public synchronized void post( Runnable runnable ) {
    	while (mHandler == null && !mDestroyed && isAlive()) {
    		try {
    			wait();
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    			return;
    		}
    	}
    	if (mHandler != null) {
    		mHandler.post(runnable);
    	}
    }

    public synchronized void destroy() {
    	mDestroyed = true;
		if (mLooper != null) {
			mLooper.quit();
			mLooper = null;
		}
		mHandler = null;
		notifyAll();
    }

}
