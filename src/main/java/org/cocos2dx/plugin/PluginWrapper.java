package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * Lets plug-ins reach the app's main thread.
 */
public class PluginWrapper {

	/**
	 * Posts work to the main looper, so it runs later and never inside this call.
	 */
	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
