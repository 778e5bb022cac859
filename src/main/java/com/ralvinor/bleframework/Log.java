/*
 * Static logging front: each call goes to a listener installed through setOnLogListener, or to
 * android.util.Log while none is set, so a host app can reroute the library's log output.
 */
package com.ralvinor.bleframework;

/**
 * A substitution of android.util.log.
 * This class will call android.util.log if log listener is null.
 */
public class Log {

	/**
	 * An implementation receives the tag, message and exception exactly as given, with no
	 * filtering by level.
	 */
	public interface onLogListener {
		public void d(String tag, String msg);
		
		public void e(String tag, String msg, Exception ex);
		
		public void e(String tag, String msg);
		
		public void w(String tag, String msg);
		
		public void i(String tag, String msg);
		
		public void v(String tag, String msg);
	}
	
	/**
	 * A single listener shared by the whole process; passing null to setOnLogListener restores
	 * android.util.Log output.
	 */
	private static onLogListener onLogListener = null;
	
	public static void setOnLogListener(onLogListener ll) {
		onLogListener = ll;
	}
	
	public static void d(String TAG, String msg) {
		if(onLogListener != null) {
			onLogListener.d(TAG, msg);
		} else {
			android.util.Log.d(TAG, msg);
		}
	}
	
	public static void e(String TAG, String msg, Exception ex) {
		if(onLogListener != null) {
			onLogListener.e(TAG, msg, ex);
		} else {
			android.util.Log.e(TAG, msg, ex);
		}
	}
	
	public static void e(String TAG, String msg) {
		if(onLogListener != null) {
			onLogListener.e(TAG, msg);
		} else {
			android.util.Log.e(TAG, msg);
		}
	}
	
	public static void w(String TAG, String msg) {
		if(onLogListener != null) {
			onLogListener.w(TAG, msg);
		} else {
			android.util.Log.w(TAG, msg);
		}
	}
	
	public static void i(String TAG, String msg) {
		if(onLogListener != null) {
			onLogListener.i(TAG, msg);
		} else {
			android.util.Log.i(TAG, msg);
		}
	}
	
	public static void v(String TAG, String msg) {
		if(onLogListener != null) {
			onLogListener.v(TAG, msg);
		} else {
			android.util.Log.v(TAG, msg);
		}
	}
}
