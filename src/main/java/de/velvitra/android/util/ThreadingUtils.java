/*
 * Tells whether the calling thread runs the main looper.
 */
package de.velvitra.android.util;

import android.os.Looper;

public class ThreadingUtils {

	private ThreadingUtils() {
	}

	public static boolean isUiThread() {
		return Looper.getMainLooper().equals(Looper.myLooper());
	}
}
