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

    public void run() {
    	Looper.prepare();
    	mLooper = Looper.myLooper();
    	mHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			
    		}
    	};
    	Looper.loop();
    }

    public void post( Runnable runnable ) {
    	if (mHandler != null) {
    		mHandler.post(runnable);
    	}
    }

    public void destroy() {
		if (mLooper != null) {
			mLooper.quit();
			mLooper = null;
		}
		mHandler = null;
    }

}
