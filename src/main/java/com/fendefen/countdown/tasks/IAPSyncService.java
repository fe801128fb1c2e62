/*
 * Runs at creation to bring PremiumManager's premium flag in line with the in-app purchases the
 * billing client reports. onCreate calls syncPurchases, which first connects the client and calls
 * itself again once setup returns code 0. On the ready pass it queries purchases, grants or
 * revokes premium for the matching product, then ends the connection and stops the service.
 */
package com.fendefen.countdown.tasks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendefen.countdown.helpers.PremiumManager;

import java.util.List;

public class IAPSyncService extends Service implements PurchasesUpdatedListener {

	/**
	 * Created lazily in syncPurchases and kept, so the second pass after connection setup reuses
	 * the same client.
	 */
	private BillingClient billingClient;

	@Override
	public void onCreate() {
		super.onCreate();
		syncPurchases();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onPurchasesUpdated(int i, List<Purchase> list) {
	}

	private void syncPurchases() {
		if (billingClient == null) {
			// The builder gets this service as its purchases-updated listener, and that callback
			// does nothing here.
			billingClient = new BillingClient.Builder(this).setListener(this).build();
		}
		if (!billingClient.isReady()) {
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(int responseCode) {
					if (responseCode == 0) {
						syncPurchases();
					}
				}

				@Override
				public void onBillingServiceDisconnected() {
				}
			});
		} else {
			// Only a query returning code 0 changes premium; either way the connection is closed
			// and the service stops.
			Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("inapp");
			if (purchaseResult.getResponseCode() == 0) {
				// Purchases of other products are ignored, and if the product is absent from the
				// list the flag is left unchanged.
				for (Purchase p : purchaseResult.getPurchasesList()) {
					if (p.getSku().equals("com.fendefen.countdown.premium")) {
						// A state other than 0 revokes premium and state 0 grants it; each call is
						// made only when the flag differs, so a repeat sync already in agreement
						// changes nothing.
						if (p.getPurchaseState() != 0) {
							if (PremiumManager.isPremium()) {
								PremiumManager.revokePremium();
							}
						}
					}
					if (p.getSku().equals("com.fendefen.countdown.premium") && p.getPurchaseState() == 0) {
							if (!PremiumManager.isPremium()) {
								PremiumManager.grantPremium();
							}
					}
				}
			}
			billingClient.endConnection();
			stopSelf();
		}
	}

}
