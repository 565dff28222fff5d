/*
 * Keeps one process-wide factory that sets up a Google in-app billing payment manager and tells a
 * listener once one proves usable. The constructor registers the factory with ResponseHandler.
 * initPaymentManager builds a billing service bound to the given context and runs a synchronous
 * "subs" support check, discarding the service if the check returns false. onBillingSupported
 * stores the first supported manager and sets the found flag. Static fields hold the candidate
 * manager, the confirmed manager and that flag, and closePaymentManager clears them with the
 * listener so the next initPaymentManager starts over.
 */
package com.galvanor.purchase;

import android.content.Context;

import com.galvanor.purchase.android.AndroidMarketBillingService;
import com.galvanor.util.WPLog;

public class PaymentFactory implements IPaymentManagerStatusObserver {

	private static final String TAG = "PaymentFactory";
	private static PaymentFactory mPaymentFactory;
	private  PaymentFactoryListener paymentFactoryListener;
	private static IPaymentManager androidMarketPaymentManager;
	private static IPaymentManager paymentManager = null;
	private static boolean foundWorkingPaymentManager = false;

	private PaymentFactory() {

		ResponseHandler.register(this);
	}

	private static final Object lock = new Object();

	/**
	 * Creation is guarded by the lock, so ResponseHandler.register runs for only one instance per
	 * process.
	 */
	public static PaymentFactory getPaymenyFacotry(){
		synchronized (lock) {
			if(mPaymentFactory ==  null) {
				mPaymentFactory = new PaymentFactory();
			}
			return mPaymentFactory;
		}	
	}
	
	private void initPaymentMangers(Context context) {			
		//only set up the android market payment manager while no working one has been found yet
		if(paymentManager == null) {
			androidMarketPaymentManager = initGoogleInAppBilling(context);
		}
	}
	
	//billing support is reported asynchronously through onBillingSupported
	public IPaymentManager initPaymentManager(Context context, PaymentFactoryListener listener) {
		this.paymentFactoryListener = listener;
		// Once onBillingSupported has set the flag, setup is skipped and the existing candidate
		// field is returned unchanged.
		if(!foundWorkingPaymentManager) {
			initPaymentMangers(context);
			WPLog.d(TAG, "calling checkBillingSupported on android market");
			// A true result does not set paymentManager. Only onBillingSupported confirms a
			// manager, so callers learn of readiness through the listener, not through this return
			// value.
			if(androidMarketPaymentManager != null && !androidMarketPaymentManager.checkBillingSupported("subs")) {
				androidMarketPaymentManager.close();
				androidMarketPaymentManager = null;
			}
		}
		
		return androidMarketPaymentManager;
	}
	
	public void closePaymentManager() {
		WPLog.d(TAG, "closing payment manager");
		foundWorkingPaymentManager = false;
		// The cast relies on the field only ever holding the AndroidMarketBillingService built by
		// initGoogleInAppBilling.
		if(androidMarketPaymentManager != null) {
			WPLog.d(TAG, "closing android payment manager");
			((AndroidMarketBillingService)androidMarketPaymentManager).unbind();
			androidMarketPaymentManager.close();
		} 
		androidMarketPaymentManager = null;
		this.paymentFactoryListener = null;
		this.paymentManager = null;
	}
	
	private IPaymentManager initGoogleInAppBilling(Context context) {
		AndroidMarketBillingService mBillingService = new AndroidMarketBillingService();
		if(!mBillingService.isContextSet()) {
			mBillingService.setContext(context);
		} 
		
		return mBillingService;
	}
	
	@Override
	public void onBillingSupported(IPaymentManager inAppPaymentManager, boolean supported, String type) {
		WPLog.d(TAG, "payment manager for type = " + type + " supported = " + supported);
		// Only the first supported, non-null manager is kept. Later reports change neither
		// paymentManager nor the listener until closePaymentManager resets them.
		if(supported && inAppPaymentManager != null && paymentManager == null) {
			//google payment manager
			WPLog.d(TAG, "enableing google payment manager");
		
			paymentManager = inAppPaymentManager; 
			if(paymentFactoryListener != null) paymentFactoryListener.onPaymentManagerInitialized(paymentManager);
		}
		if(paymentManager != null) foundWorkingPaymentManager = true;
	}
	
	public  interface PaymentFactoryListener {
		/*
		 * Called to indicate that a payment manager was able to be successfully constructed.
		 */
		public void onPaymentManagerInitialized(IPaymentManager mPaymentManager);
	}
}
