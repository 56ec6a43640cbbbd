/*
 * Sells in-game items through the Purchase SDK and records levels and payments with UMGameAgent. A
 * caller builds the instance, then calls configDeveloperInfo to set up the SDK, then calls
 * payForProduct. payForProduct hands the product table to addPayment on the main thread.
 * addPayment turns the numeric "payCode" into an SDK code and saves price, pro and coin in fields.
 * When the SDK later calls onBillingFinish, it reads those fields for analytics and reports the
 * outcome through IAPWrapper. getSubscriberId and getCarrietType read the SIM subscriber ID to
 * find the carrier, which getPayRes turns into the payment source code sent with each payment
 * event.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.dongxin.openapi.DxInitializer;
import com.umeng.analytics.game.UMGameAgent;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPMMBilling implements InterfaceIAP{
	
    /**
     * These are the state values levelInfo reads from "Param2". Any value other than 0 or 1 counts
     * as a finished level.
     */
    private static final int LEVEL_ENTER = 0;
	private static final int LEVEL_FAILED = 1;
	private static final int LEVEL_EXIT = 2;
	
    /**
     * These indices are what callers pass as the "payCode" string, and addPayment switches on
     * them.
     */
    public static final int PAY_INDEX_NEW_FISH = 16;
	public static final int PAY_INDEX_ONECENT = 14;
	public static final int PAY_INDEX_MAINMENU_LIBAO = 12;
	public static final int PAY_INDEX_DENGLU_LIBAO = 10;
	public static final int PAY_INDEX_PAUSE_LIBAO = 15;
	public static final int PAY_INDEX_MIDWAY_LIBAO = 13;
	public static final int PAY_INDEX_FIRST_LIBAO = 11;
	
	public static final int PAY_INDEX_EXIT_LIBAO = 7;
	public static final int PAY_INDEX_FISH_LIBAO = 6;
	public static final int PAY_INDEX_FISH_LIBAO2 = 8;
	public static final int PAY_INDEX_FISH_LIBAO3 = 9;
	public static final int PAY_INDEX_DIAMOND1 = 1;
	public static final int PAY_INDEX_DIAMOND2 = 2;	
	public static final int PAY_INDEX_DIAMOND3 = 3;	
	public static final int PAY_INDEX_DIAMOND4 = 4;	
	public static final int PAY_INDEX_DIAMOND5 = 5;
	
	/**
	 * Several gift types share one code string, so ordering any of them sends the same code to
	 * Purchase.order.
	 */
	public static final String PAY_TYPE_MAINMENU_LIBAO = "30000914240306";
	public static final String PAY_TYPE_DENGLU_LIBAO = "30000914240306";	
	public static final String PAY_TYPE_PAUSE_LIBAO = "30000914240306";	
	public static final String PAY_TYPE_MIDWAY_LIBAO = "30000914240306";	
	public static final String PAY_TYPE_FIRST_LIBAO = "30000914240306";	
	public static final String PAY_TYPE_EXIT_LIBAO = "30000914240306";	
	public static final String PAY_TYPE_FISH_LIBAO = "30000914240307";
	public static final String PAY_TYPE_NEW_FISH_LIBAO = "30000914240307";	
	public static final String PAY_TYPE_FISH_LIBAO2 = "30000914240308";	
	public static final String PAY_TYPE_FISH_LIBAO3 = "30000914240309";	
	public static final String PAY_TYPE_DIAMOND1 = "30000914240305";	
	public static final String PAY_TYPE_DIAMOND2 = "30000914240301";
	public static final String PAY_TYPE_DIAMOND3 = "30000914240302";
	public static final String PAY_TYPE_DIAMOND4 = "30000914240303";
	public static final String PAY_TYPE_DIAMOND5 = "30000914240304";
	public static final String PAY_TYPE_ONECENT = "30000914240306";
	
	private static final String APPID = "YOUR_MM_APP_ID";
	private static final String APPKEY = "YOUR_MM_APP_KEY";
	
	private static final String LOG_TAG = "IAPMMBilling";
	
	/**
	 * This holds the carrier found by getCarrietType. It stays 0, which is UNKNOWN, until that
	 * method runs, so getPayRes returns 9 before then.
	 */
	public static int mCarrietType = 0;
	/**
	 * The constructor sets this. The static payResult reports through it, so results go to the
	 * most recently built instance.
	 */
	private static IAPMMBilling mMmBilling = null;
	private static boolean mbDebug = true;
	private static String mCurrentKeyId = null;
	/**
	 * The product table of the latest payForProduct or addPayment call.
	 */
	private static Hashtable<String,String> curProductInfo = null;
	public static int CARRIET_TYPE_UNKNOWN = 0;
	public static int CARRIET_TYPE_CM = 1;
	public static int CARRIET_TYPE_CU = 2;
	public static int CARRIET_TYPE_CT = 3;
	
	private Purchase mPurchase = null;
	

	/**
	 * The SDK calls this listener for both init and billing. Only onInitFinish and onBillingFinish
	 * do any work.
	 */
	protected OnPurchaseListener mOnPurchaseListener = new OnPurchaseListener() {

		@Override
		public void onAfterApply() {            
		}

		@Override
		public void onAfterDownload() {

		}

		@Override
		public void onBeforeApply() {

		}

		@Override
		public void onBeforeDownload() {

		}

		@Override
		public void onBillingFinish(String arg0, HashMap<String, Object> arg1) {
			String result = "PayResult: code = " + arg0;
			// These three codes count as success, and any other code is a failure whose text comes
			// from Purchase.getReason. Each optional detail in arg1 is added only when it is
			// non-blank.
			if ("1030000".equalsIgnoreCase(arg0)
					|| "1020000".equalsIgnoreCase(arg0)
					|| "1090003".equalsIgnoreCase(arg0)) {
				if (arg1 != null) {
					String strLeftTime = (String) arg1.get("LeftDay");
					if ((strLeftTime != null) && (strLeftTime.trim().length() != 0)) {
						result = result + ",Remain Time: " + strLeftTime;
					}

					String strOrders = (String) arg1.get("OrderId");
					if ((strOrders != null) && (strOrders.trim().length() != 0)) {
						result = result + ",OrderID : " + strOrders;
					}

					String strPaycode = (String) arg1.get("Paycode");
					if ((strPaycode != null) && (strPaycode.trim().length() != 0)) {
						result = result + ",Paycode:" + strPaycode;
					}
					
					String tradeID = (String)arg1.get("TradeID");
					if (tradeID != null && tradeID.trim().length() != 0) {
						result = result + ",tradeID:" +tradeID;
					}
					String ordertype = (String)arg1.get("OrderType");
					if (ordertype != null && ordertype.trim().length() != 0) {
						result = result + ",ORDERTYPE:" +ordertype;
					}
				}
                
                // price, pro and coin come from the last addPayment switch. If two orders overlap,
                // the event uses the later order's values.
                UMGameAgent.pay(price, pro , 1, coin, getPayRes());
				payResult(0, result);
			} else {
				result = "PayResult:" + Purchase.getReason(arg0) + " ,code = " + arg0;
				payResult(1, result);
			}
			
			LogD(result);
		}

		@Override
		public void onInitFinish(String arg0) {
			String result = "Init Result:" + Purchase.getReason(arg0);

			LogD("mOnPurchaseListener onInitFinish " + result);
		}

		@Override
		public void onQueryFinish(String arg0, HashMap<String, Object> arg1) {

		}

		@Override
		public void onUnsubscribeFinish(String arg0) {
		}
	};
	
    private float price = 0;
    private String pro = "default_pro";
    private int coin = 0;
	public String mSubscriberId = null;
	private Context mContext;
	
	/**
	 * This constructor has package access. Purchase.getInstance is posted to the main thread, so
	 * mPurchase can still be null just after construction.
	 */
	IAPMMBilling(Context context){
		mContext = context;
		mMmBilling = this;
		
		mCurrentKeyId = getKeyId();	
		
		if (mPurchase == null) {
			PluginWrapper.runOnMainThread(new Runnable() {
				public void run() {
					try {
						mPurchase = Purchase.getInstance();
					} catch (Exception e) {
						LogE("IAPMMBilling init is wrong!" + "e = "+e.getLocalizedMessage());
					}
				}
			});
		}

	}

	@Override
	public void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
		LogD("IAPMMBilling configDeveloperInfo " + cpInfo.toString());
		// This posts to the main thread and uses the fixed APPID and APPKEY, not cpInfo. If
		// mPurchase is still null, the exception is caught and logged.
		PluginWrapper.runOnMainThread(new Runnable() {
			public void run() {
				try {
					mPurchase.setAppInfo(IAPMMBilling.APPID, IAPMMBilling.APPKEY, 1);

					mPurchase.init(mContext, mOnPurchaseListener);
				} catch (Exception e) {
					LogE("Developer info is wrong!" + "e = "+e.getLocalizedMessage());
				}
			}
		});
		
		// This runs on the calling thread, not inside the posted runnable.
		new DxInitializer(mContext);
	}

	@Override
	public void payForProduct(Hashtable<String, String> cpInfo) {
		// The runnable reads the static field when it runs, not when it is posted. So a second
		// call made before it runs makes both runnables use the later table.
		curProductInfo = cpInfo;
		PluginWrapper.runOnMainThread(new Runnable() {
			public void run() {
				addPayment(IAPMMBilling.curProductInfo);				
			}	
		});
	}
	
	protected void addPayment(Hashtable<String, String> cpInfo) {		
	    try {		
	    	LogD("IAPMMBilling addPayment " + cpInfo.toString());
	    	
			curProductInfo = cpInfo;
			
			String id = curProductInfo.get("payCode");
			if (null != id && id.length() != 0) {
				// A non-numeric code throws here and is reported as "Pay failed" by the catch
				// below. For example, "3" selects DIAMOND3 with price 6.0, pro "126coin" and coin
				// 126.
				int payIndex = Integer.valueOf(id);
				String payId = PAY_TYPE_FISH_LIBAO;
				
				switch (payIndex) {
				case IAPMMBilling.PAY_INDEX_DENGLU_LIBAO:
					payId = PAY_TYPE_DENGLU_LIBAO;
					price = 18;
					pro = "libao";
					coin = 1292;
					break;
				case IAPMMBilling.PAY_INDEX_PAUSE_LIBAO:
					payId = PAY_TYPE_PAUSE_LIBAO;
					price = 18;
					pro = "libao";
					coin = 1292;
					break;
				case IAPMMBilling.PAY_INDEX_MIDWAY_LIBAO:
					payId = PAY_TYPE_MIDWAY_LIBAO;
					price = 18;
					pro = "libao";
					coin = 1292;
					break;	
				case IAPMMBilling.PAY_INDEX_FIRST_LIBAO:
					payId = PAY_TYPE_FIRST_LIBAO;
					price = 18;
					pro = "libao";
					coin = 1292;
					break;	
				case IAPMMBilling.PAY_INDEX_ONECENT:
					payId = PAY_TYPE_ONECENT;
					price = 18;
					pro = "libao";
					coin = 1292;
					break;			
					
				case IAPMMBilling.PAY_INDEX_MAINMENU_LIBAO:
					payId = PAY_TYPE_MAINMENU_LIBAO;
					price = 18;
					pro = "libao";
					coin = 1292;
					break;	
					
				case IAPMMBilling.PAY_INDEX_EXIT_LIBAO:
					payId = PAY_TYPE_EXIT_LIBAO;
					price = 18;
					pro = "libao";
					coin = 1292;
					break;
					
				case PAY_INDEX_FISH_LIBAO:	
					payId = PAY_TYPE_FISH_LIBAO;
					price = 0.01f;
					pro = "0.01yuan";
					coin = 1;
					break;
				case PAY_INDEX_NEW_FISH:	
					payId = PAY_TYPE_NEW_FISH_LIBAO;
					price = 0.1f;
					pro = "newfishlibao";
					coin = 18;
					break;
					
				case PAY_INDEX_FISH_LIBAO2:	
					payId = PAY_TYPE_FISH_LIBAO2;
					price = 0.1f;
					pro = "0.1yuan";
					coin = 10;
					break;
					
				case PAY_INDEX_FISH_LIBAO3:	
					payId = PAY_TYPE_FISH_LIBAO3;
					price = 1.0f;
					pro = "1yuan";
					coin = 100;
					break;
				case PAY_INDEX_DIAMOND1:
					payId = PAY_TYPE_DIAMOND1;
					price = 28.0f;
					pro = "900coin";
					coin = 900;
					break;
				case PAY_INDEX_DIAMOND2:
					payId = PAY_TYPE_DIAMOND2;
					price = 4.0f;
					pro = "72coin";
					coin = 72;
					break;
				case PAY_INDEX_DIAMOND3:
					payId = PAY_TYPE_DIAMOND3;
					price = 6.0f;
					pro = "126coin";
					coin = 126;
					break;
				case PAY_INDEX_DIAMOND4:
					payId = PAY_TYPE_DIAMOND4;
					price = 8.0f;
					pro = "192coin";
					coin = 192;
					break;	
				case PAY_INDEX_DIAMOND5:
					payId = PAY_TYPE_DIAMOND5;
					price = 10.0f;
					pro = "270coin";
					coin = 270;
					break;	
					
				// An unlisted index orders PAY_TYPE_FISH_LIBAO, and price, pro and coin keep their
				// values from earlier calls.
				default:
					break;		
			}
		
			// This orders a quantity of 1 and passes the fixed string "xmddx" to the SDK. The
			// outcome arrives later in mOnPurchaseListener.onBillingFinish.
			mPurchase.order(mContext, payId, 1, "xmddx", true, mOnPurchaseListener);			
			} else {
				payResult(1, "product id error");
			}
		} catch (Exception e) {
			LogE("Error during payment " + "e" + e.getLocalizedMessage());
			payResult(1, "Pay failed");
		}	    
	}
	
    /**
     * ret is 0 for success and 1 for failure, as the callers pass it.
     */
    private static void payResult(int ret, String msg) {
    	IAPWrapper.onPayResult(mMmBilling, ret, msg);
		LogD("IAPMMBilling payResult : " + ret + " msg : " + msg);
    }
    
	@Override
	public void setDebugMode(boolean debug) {
		mbDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		// This value is returned if mPurchase is null or the SDK call throws.
		String result = "3.1.9";
		try {
			result = mPurchase.getSDKVersion(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String getPluginVersion() {
		return "0.1";
	}
	
	/**
	 * LogD is static so the static payResult can use it. LogE is an instance method. Both print
	 * only while mbDebug is true, which is the default.
	 */
	protected static void LogD(String msg) {
		if (mbDebug) {
			Log.d(LOG_TAG, msg);
		}
	}
	
	protected void LogE(String msg) {
		if (mbDebug) {
			Log.e(LOG_TAG, msg);
		}
	}
	
	
    /**
     * The toast is posted to the main thread because it needs the UI thread.
     */
    public void showHint(final String event)
    {
    	LogD("showHint invoked! event : ");
        
        try {
        	PluginWrapper.runOnMainThread(new Runnable() {
				public void run() {
	                Toast.makeText(mContext, event, Toast.LENGTH_SHORT).show();
				}	
			}); 
		} catch (Exception e) {
			LogE("Exception in initializeAppUsGameNameSpCp " + "e = "+e.getLocalizedMessage());
		}
    }
    
	/**
	 * If "Param1" is missing, level stays 0 and state stays ENTER. If only "Param2" is missing,
	 * state stays ENTER. For example, Param1=5 and Param2=1 calls failLevel("level_5").
	 */
	protected void levelInfo(JSONObject eventInfo) {
		int levelState = LEVEL_ENTER;
		int level = 0;
		try {
			level = eventInfo.getInt("Param1");
			levelState = eventInfo.getInt("Param2");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String levelStr = "level_" + level;

		if (levelState == IAPMMBilling.LEVEL_ENTER) {
			UMGameAgent.startLevel(levelStr);
		} else {
			if (IAPMMBilling.LEVEL_FAILED == levelState) {
				UMGameAgent.failLevel(levelStr);
			} else {
				UMGameAgent.finishLevel(levelStr);
			}
		}
		
		LogD("levelInfo invoked! event level = " + level + " , levelState = " + levelState);
	}
	
	public void getSubscriberId()
	{
		try {
			// This reads the subscriber ID through TelephonyManager. Any exception, including a
			// null tm, leaves an empty ID and the UNKNOWN carrier.
			TelephonyManager tm = (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			mSubscriberId = tm.getSubscriberId();
			Log.i("IAPMMPay","getSubscriberId mSubscriberId = " + mSubscriberId);
			// Turning null into "" before calling getCarrietType stops getCarrietType from calling
			// back into this method.
			if (mSubscriberId == null){
				mSubscriberId = "";
			}
			getCarrietType();
		} catch (Exception e) {
			mSubscriberId = "";
			Log.e("IAPMMPay","getSubscriberId Exception e = " + e.getLocalizedMessage());
			mCarrietType = IAPMMBilling.CARRIET_TYPE_UNKNOWN;
		}
	}
	
	/**
	 * For example, an ID starting "46001" gives mcc "460" and mnc "01", which parses to 1 and
	 * gives CU. IDs shorter than 10 characters or with another mcc give UNKNOWN.
	 */
	public int getCarrietType()
	{		
		// This call always leaves mSubscriberId non-null, so the length checks below cannot fail
		// on null.
		if (mSubscriberId == null){
			getSubscriberId();
		}	
			
		if(mSubscriberId.length() == 0){
			mCarrietType = IAPMMBilling.CARRIET_TYPE_UNKNOWN;
			return mCarrietType;	
		}
		
		if(mSubscriberId == null || mSubscriberId.length() < 10){
			mCarrietType = IAPMMBilling.CARRIET_TYPE_UNKNOWN;
			return mCarrietType;
		}

		// IMSI: mobile country code, then mobile network code
		String mcc = mSubscriberId.substring(0, 3);
		String mnc = mSubscriberId.substring(3, 5);
		if(!mcc.equals("460")){
			mCarrietType = IAPMMBilling.CARRIET_TYPE_UNKNOWN;
			return mCarrietType;
		}

        int nMNC = 0;
		try {
			nMNC = Integer.parseInt(mnc);

			// An mnc not listed here leaves mCarrietType at its earlier value.
			if (nMNC == 0 || nMNC == 2 || nMNC == 7) {
				mCarrietType = IAPMMBilling.CARRIET_TYPE_CM;
			} else if (nMNC == 1 || nMNC == 6) {
				mCarrietType = IAPMMBilling.CARRIET_TYPE_CU;
			} else if (nMNC == 3 || nMNC == 5 || nMNC == 11) {
				mCarrietType = IAPMMBilling.CARRIET_TYPE_CT;
			}
		} catch (Exception e) {
			mCarrietType = IAPMMBilling.CARRIET_TYPE_UNKNOWN;
		}
        
        return mCarrietType;
	}
	
	/**
	 * This hashes the app's first signing certificate with SHA and Base64-encodes the result. The
	 * constructor stores it in mCurrentKeyId. It returns "" if there are no signatures or any step
	 * throws.
	 */
	public String getKeyId() 
	{
		String result = "";
		try {
			// 获取pkgInfo
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signs = info.signatures;

			if(signs.length != 0 ){
				Signature signature = signs[0];

				MessageDigest md = MessageDigest.getInstance("SHA");

				md.update(signature.toByteArray());
				result = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				// Base64.DEFAULT adds line breaks, so removing spaces and newlines gives a
				// single-line key.
				result = result.replaceAll(" ", "");
				result = result.replaceAll("\n", "");
				LogD("getKeyId result = " + result);
				return result;
			}		
		} catch (Exception e) {
		}

		LogD("getKeyId result = " + result);
		return result;
	}
	
	public boolean isChangeKey()
	{
		// This is true whenever DxInitializer.CURRENT_SHANGYONG is anything other than -1.
		return (DxInitializer.CURRENT_SHANGYONG != -1)?true:false;
	}
	
	/**
	 * This maps the cached carrier to a payment source code: CM gives 5, CU gives 6, CT gives 7,
	 * and anything else gives 9. It does not detect the carrier itself.
	 */
	public int getPayRes()
	{
		if (mCarrietType == CARRIET_TYPE_CM)
			return 5;
		else if (mCarrietType == CARRIET_TYPE_CT)
			return 7;
		else if (mCarrietType == CARRIET_TYPE_CU)			
			return 6;
		else 
			return 9;
	}

}
