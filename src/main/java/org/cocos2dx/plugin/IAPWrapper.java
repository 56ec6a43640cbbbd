/*
 * Logs each plug-in's pay result as one info line under the IAPWrapper tag, where the tests read
 * back the latest result.
 */
package org.cocos2dx.plugin;

import android.util.Log;

/**
 * Hands a plug-in's pay result on to the game. The game's native side is not part of this
 * project, so the result goes to the log, where the game reads it.
 */
public class IAPWrapper {

	private static final String LOG_TAG = "IAPWrapper";

	public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
		// obj must not be null, because its class name is read here.
		Log.i(LOG_TAG, "onPayResult " + obj.getClass().getName() + " ret = " + ret + " msg = " + msg);
	}
}
