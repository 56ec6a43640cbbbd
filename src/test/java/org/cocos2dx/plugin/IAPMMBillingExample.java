/*
 * Drives the plug-in through one scripted session under Robolectric: create and configure it,
 * order two pay codes, send level info and a hint, then print what its queries return.
 * ShadowLog.stream sends Android log lines to standard output, so the pay results that IAPWrapper
 * logs appear next to the printed values. After each call that may post to the main looper,
 * idleMainLooper runs the posted work before the next step reads any state.
 */
package org.cocos2dx.plugin;

import android.app.Application;

import com.umeng.analytics.game.UMGameAgent;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the engine's part in loading and calling the plug-in, in an Android host run
 * by Robolectric, and prints what each call gave. It asserts nothing and is no test; run it with
 * mvn -q test -Dtest=IAPMMBillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class IAPMMBillingExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		UMGameAgent.init(app);

		IAPMMBilling plugin = new IAPMMBilling(app);
		ShadowLooper.idleMainLooper();
		plugin.configDeveloperInfo(new Hashtable<String, String>());
		ShadowLooper.idleMainLooper();

		// "3" is an ordinary product index; the empty code shows the rejected case, which the
		// tests expect to log "product id error".
		for (String payCode : new String[] {"3", ""}) {
			Hashtable<String, String> product = new Hashtable<String, String>();
			product.put("payCode", payCode);
			plugin.payForProduct(product);
			ShadowLooper.idleMainLooper();
		}

		plugin.levelInfo(new JSONObject().put("Param1", 5).put("Param2", 2));
		plugin.showHint("Welcome");
		ShadowLooper.idleMainLooper();
		System.out.println("getCarrietType: " + plugin.getCarrietType() + ", getPayRes: " + plugin.getPayRes());
		System.out.println("getKeyId: \"" + plugin.getKeyId() + "\"");
		System.out.println("isChangeKey: " + plugin.isChangeKey());
		System.out.println("getSDKVersion: " + plugin.getSDKVersion());
		System.out.println("getPluginVersion: " + plugin.getPluginVersion());
	}
}
