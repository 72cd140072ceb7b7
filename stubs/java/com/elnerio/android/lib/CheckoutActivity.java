// Stand-in for the ZooZ payment SDK's CheckoutActivity: a billing service, so it answers unpaid
// (RESULT_CANCELED) unless a test has set nextResult to RESULT_OK for the next checkout.
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CheckoutActivity extends Activity {

	private static final String LOGTAG = "CheckoutActivity";

	/** Result of the next checkout only; it goes back to RESULT_CANCELED once used. */
	public static int nextResult = RESULT_CANCELED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int result = nextResult;
		nextResult = RESULT_CANCELED;
		Log.d(LOGTAG, "Checkout of " + getIntent().getDoubleExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", 0) + ", result " + result);
		if (result == RESULT_OK) {
			Intent data = new Intent();
			data.putExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_DISPLAY_ID", "TEST-" + System.currentTimeMillis());
			data.putExtra("com.elnerio.android.lib.ZOOZ_FUND_SOURCE_TYPE", "CreditCard");
			data.putExtra("com.elnerio.android.lib.ZOOZ_LAST_FOUR_DIGITS", "1111");
			setResult(RESULT_OK, data);
		} else {
			setResult(result);
		}
		finish();
	}
}
