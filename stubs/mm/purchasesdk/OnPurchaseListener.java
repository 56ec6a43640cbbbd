/*
 * Stand-in for the carrier's billing SDK (not served by any registry): the callbacks that
 * IAPMMBilling overrides, and no more.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {

	void onAfterApply();

	void onAfterDownload();

	void onBeforeApply();

	void onBeforeDownload();

	void onBillingFinish(String code, HashMap<String, Object> info);

	void onInitFinish(String code);

	void onQueryFinish(String code, HashMap<String, Object> info);

	void onUnsubscribeFinish(String code);
}
