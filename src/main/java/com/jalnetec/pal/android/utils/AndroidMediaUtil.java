/*
 * Measures how long an audio clip plays by writing its bytes to a private temporary file and
 * having one shared MediaPlayer prepare it. The method is synchronized because every call reuses
 * the same file name and the same player.
 */
package com.jalnetec.pal.android.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.jalnetec.pal.utils.MediaUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AndroidMediaUtil implements MediaUtil {
	private Context context = null;
	private MediaPlayer mp = null;
	private String fileTemp = "android_media_temp";
	
	private static AndroidMediaUtil instance;
	
	/**
	 * The first caller's context is kept for the life of the shared instance.
	 */
	public static AndroidMediaUtil getInstance(Context context) {
		if (instance == null) {
			instance = new AndroidMediaUtil(context);
		}
		return instance;
	}
	
	private AndroidMediaUtil(Context context) {
		this.context = context;
		mp = new MediaPlayer();
	}

	public synchronized double getMediaPlayTime(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return 0;
		try {
			context.deleteFile(fileTemp);
			FileOutputStream fos = context.openFileOutput(fileTemp, Context.MODE_PRIVATE);
			try {
				fos.write(bytes);
				fos.flush();
			} finally {
				fos.close();
			}
			
			// Resetting returns the player to idle, so a new source can be set after an earlier
			// clip.
			mp.reset();
			FileInputStream fis = context.openFileInput(fileTemp);
			try {
				mp.setDataSource(fis.getFD());
			} finally {
				// The player takes what it needs from the descriptor during setDataSource, so the
				// stream can be closed before prepare.
				fis.close();
			}
			mp.prepare();
			// The duration comes in milliseconds, so 2500 becomes 2.5 seconds; null, empty or
			// failing input gives 0.
			return mp.getDuration() / 1000.0;
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), "AndroidMediaUtil getMediaPlayLength exception!", e);
		}
		return 0;
	}
	
}
