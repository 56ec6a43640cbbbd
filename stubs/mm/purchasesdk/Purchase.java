/*
 * Stand-in for the carrier's billing SDK (not served by any registry). It charges nobody:
 * every order answers unpaid, unless a test's own call to answerPaidForTest has set it to
 * answer paid.
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {

	public static final String CODE_INIT_OK = "100";
	public static final String CODE_NOT_INITIALISED = "101";
	public static final String CODE_UNPAID = "401";
	/** One of the codes that IAPMMBilling counts as success. */
	public static final String CODE_PAID = "1020000";

	private static final HashMap<String, String> REASONS = new HashMap<String, String>();
	static {
		REASONS.put(CODE_INIT_OK, "Init ok (billing stand-in)");
		REASONS.put(CODE_NOT_INITIALISED, "App info not set");
		REASONS.put(CODE_UNPAID, "Not paid: the billing stand-in charges nobody");
	}

	private static Purchase sInstance;

	private String mAppId;
	private boolean mAnswerPaid = false;
	private int mOrderCount = 0;

	public static synchronized Purchase getInstance() {
		if (sInstance == null) {
			sInstance = new Purchase();
		}
		return sInstance;
	}

	public static String getReason(String code) {
		String reason = REASONS.get(code);
		return reason != null ? reason : "Unknown code " + code;
	}

	/** Only a test calls this; by default every order answers unpaid. */
	public void answerPaidForTest(boolean paid) {
		mAnswerPaid = paid;
	}

	public void setAppInfo(String appId, String appKey, int type) {
		mAppId = appId;
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(mAppId != null ? CODE_INIT_OK : CODE_NOT_INITIALISED);
	}

	public void order(Context context, String paycode, int quantity, String userData,
			boolean needInput, OnPurchaseListener listener) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("Paycode", paycode);
		if (!mAnswerPaid) {
			listener.onBillingFinish(CODE_UNPAID, info);
			return;
		}
		mOrderCount++;
		info.put("OrderId", mAppId + "-" + System.currentTimeMillis() + "-" + mOrderCount);
		listener.onBillingFinish(CODE_PAID, info);
	}

	public String getSDKVersion(Context context) {
		// This stub always returns a fixed string, whereas the real billing SDK reports its own
		// version.
		return "stand-in";
	}
}
