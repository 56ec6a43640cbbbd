/*
 * Checks the plug-in's visible behaviour under Robolectric against the stub billing SDK. Init and
 * pay results are read back from the log, UMGameAgent calls are checked through a static Mockito
 * mock, and carrier, key and version queries are compared with fixed values. Each test starts from
 * a plug-in that has been built and configured, with the main looper drained. tearDown resets the
 * shared static state: the stub's paid answer, the current key, the carrier type and debug mode.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;

import com.dongxin.openapi.DxInitializer;
import com.mm.ddstg.MyApplication;
import com.umeng.analytics.game.UMGameAgent;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IAPMMBillingTest {

	private Application app;
	private IAPMMBilling plugin;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		plugin = new IAPMMBilling(app);
		// Drain after construction and again after configDeveloperInfo, so that work these calls
		// post to the main thread has run before any test.
		ShadowLooper.idleMainLooper();
		plugin.configDeveloperInfo(new Hashtable<String, String>());
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		// Purchase.getInstance() is one object for the whole process, so a paid answer set by one
		// test would otherwise carry into the next.
		Purchase.getInstance().answerPaidForTest(false);
		DxInitializer.CURRENT_SHANGYONG = -1;
		IAPMMBilling.mCarrietType = IAPMMBilling.CARRIET_TYPE_UNKNOWN;
		// debugModeOffSilencesTheLog turns logging off; turning it back on keeps the log-based
		// checks in later tests working.
		plugin.setDebugMode(true);
	}

	/**
	 * Returns the message of the newest IAPWrapper log line after draining the looper. A null
	 * payCode leaves the key absent, and if nothing was logged, get(-1) throws.
	 */
	private String pay(String payCode) {
		Hashtable<String, String> product = new Hashtable<String, String>();
		if (payCode != null) {
			product.put("payCode", payCode);
		}
		plugin.payForProduct(product);
		ShadowLooper.idleMainLooper();
		List<ShadowLog.LogItem> results = ShadowLog.getLogsForTag("IAPWrapper");
		return results.get(results.size() - 1).msg;
	}

	/**
	 * Sets the shadow TelephonyManager's subscriber ID, makes the plug-in read it, and returns
	 * getPayRes as the carrier code under test.
	 */
	private int carrierFor(String imsi) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
		plugin.getSubscriberId();
		return plugin.getPayRes();
	}

	@Test
	public void androidCreatesMyApplicationFromTheManifest() {
		assertTrue(app instanceof MyApplication);
	}

	@Test
	public void setUpReportsThePurchaseInitResult() {
		boolean reported = false;
		// Passes if any IAPMMBilling log line carries the stub's init-ok reason; |= keeps a match
		// found earlier.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAPMMBilling")) {
			reported |= item.msg.contains("onInitFinish Init Result:" + Purchase.getReason(Purchase.CODE_INIT_OK));
		}
		assertTrue(reported);
	}

	@Test
	public void unpaidOrderReportsFailureWithTheReason() {
		// By default the stub answers every order unpaid, so the result must be ret = 1 with the
		// CODE_UNPAID reason.
		assertTrue(pay("3").startsWith("onPayResult org.cocos2dx.plugin.IAPMMBilling ret = 1 msg = PayResult:"
				+ Purchase.getReason(Purchase.CODE_UNPAID)));
	}

	@Test
	public void paidOrderReportsSuccessAndTellsUmeng() {
		Purchase.getInstance().answerPaidForTest(true);
		try (MockedStatic<UMGameAgent> umeng = Mockito.mockStatic(UMGameAgent.class)) {
			String result = pay("3");
			assertTrue(result.contains("ret = 0"));
			assertTrue(result.contains(",OrderID : "));
			assertTrue(result.contains(",Paycode:30000914240302"));
			// An unlisted index falls back to the fish paycode and keeps the last price and product.
			assertTrue(pay("99").contains(",Paycode:30000914240307"));
			// Both orders, "3" and the unlisted "99", must give the same UMGameAgent.pay arguments
			// (6.0, "126coin", 1, 126.0), so the call is counted twice; the last argument is
			// matched with anyInt.
			umeng.verify(() -> UMGameAgent.pay(eq(6.0), eq("126coin"), eq(1), eq(126.0), anyInt()), Mockito.times(2));
		}
	}

	@Test
	public void badPayCodesAreReportedAsFailures() {
		// An empty or absent code gives "product id error", while a code that is not a number
		// gives "Pay failed" instead.
		assertTrue(pay("").endsWith("ret = 1 msg = product id error"));
		assertTrue(pay(null).endsWith("ret = 1 msg = product id error"));
		assertTrue(pay("three").endsWith("ret = 1 msg = Pay failed"));
	}

	@Test
	public void levelInfoSendsTheLevelEventForItsState() throws Exception {
		try (MockedStatic<UMGameAgent> umeng = Mockito.mockStatic(UMGameAgent.class)) {
			// Param2 picks the event (0 start, 1 fail, 3 finish), and Param1 becomes the N in
			// level_N.
			plugin.levelInfo(new JSONObject().put("Param1", 5).put("Param2", 0));
			umeng.verify(() -> UMGameAgent.startLevel("level_5"));
			plugin.levelInfo(new JSONObject().put("Param1", 6).put("Param2", 1));
			umeng.verify(() -> UMGameAgent.failLevel("level_6"));
			plugin.levelInfo(new JSONObject().put("Param1", 7).put("Param2", 3));
			umeng.verify(() -> UMGameAgent.finishLevel("level_7"));
			// With both keys absent, the test expects level 0 and the start event.
			plugin.levelInfo(new JSONObject());
			umeng.verify(() -> UMGameAgent.startLevel("level_0"));
		}
	}

	@Test
	public void showHintShowsAToast() {
		plugin.showHint("Hello");
		ShadowLooper.idleMainLooper();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carrierComesFromTheImsi() {
		assertEquals(5, carrierFor("460021234567890"));
		assertEquals(IAPMMBilling.CARRIET_TYPE_CM, plugin.getCarrietType());
	}

	@Test
	public void carrierRules() {
		// The two digits after 460 pick the code: 01 gives 6 and 03 gives 7. A non-460 country
		// code, or an IMSI of only five digits, gives 9.
		assertEquals(6, carrierFor("460011234567890"));
		assertEquals(7, carrierFor("460031234567890"));
		// An MNC that is not listed keeps the previous carrier.
		assertEquals(7, carrierFor("460991234567890"));
		assertEquals(9, carrierFor("310021234567890"));
		assertEquals(9, carrierFor("46002"));
	}

	@Test
	public void keyIdIsTheBase64Sha1OfTheFirstCertificate() throws Exception {
		// With no signatures on the package, the key ID is the empty string.
		assertEquals("", plugin.getKeyId());
		byte[] certificate = {1, 2, 3, 4};
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(certificate)};
		String keyId = plugin.getKeyId();
		// 28 is the Base64 length of a 20-byte SHA-1 digest: 7 groups of 4 characters, with one
		// padding character.
		assertEquals(28, keyId.length());
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate)), keyId);
	}

	@Test
	public void keyChangesWhenTheCurrentKeyIsSet() {
		// isChangeKey follows DxInitializer.CURRENT_SHANGYONG: false while it is the stub's -1,
		// true once it is set to 2.
		assertFalse(plugin.isChangeKey());
		DxInitializer.CURRENT_SHANGYONG = 2;
		assertTrue(plugin.isChangeKey());
	}

	@Test
	public void debugModeOffSilencesTheLog() {
		// Clear first, so that lines logged during setUp don't count.
		ShadowLog.clear();
		plugin.setDebugMode(false);
		plugin.getKeyId();
		assertTrue(ShadowLog.getLogsForTag("IAPMMBilling").isEmpty());
	}

	@Test
	public void sdkVersionFallsBackBeforeTheSdkIsFetched() {
		assertEquals("3.1.9", new IAPMMBilling(app).getSDKVersion());
	}
}
