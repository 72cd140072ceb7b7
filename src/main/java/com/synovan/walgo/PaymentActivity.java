package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synovan.walgo.utils.DateUtils;
import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.model.ZooZInvoice;

import java.util.Date;

/**
 * Invoke zooz payment SDK. Call this activity with these extras: AMOUNT -
 * amount for the ZooZ transaction, ARTIFACT_ID - id of the notification being
 * paid, CURRENCY - currency code (USD if absent), PAYER_EMAIL - Payer's email,
 * MEMO_DETAILS - Details of the transaction, INVOICE_NUMBER - Invoice number
 * of the transaction.
 */
public class PaymentActivity extends Activity {
	private static final String LOGTAG = "PaymentActivity";
	public static final String AMOUNT = "AMOUNT";
	public static final String ARTIFACT_ID = "ARTIFACT_ID";
	public static final String PAYER_EMAIL = "PAYER_EMAIL";
	public static final String MEMO_DETAILS = "MEMO_DETAILS";
	public static final String INVOICE_NUMBER = "INVOICE_NUMBER";
	public static final String CURRENCY = "CURRENCY";
	// Currency to be used for transaction.
	private String currency; 
	private double paymentAmount;
	private long paymentNotificationId;

	// Details of the payment request, defined at startup via extras.
	private String invoiceNumber; 
	private String memoDetails;
	private String payerEmail;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras default to 0 and null; the currency default is applied later, when the
		// checkout intent is built.
		paymentNotificationId = getIntent().getLongExtra(ARTIFACT_ID, 0);
		paymentAmount = getIntent().getDoubleExtra(AMOUNT, 0);
		invoiceNumber = getIntent().getStringExtra(INVOICE_NUMBER);
		currency = getIntent().getStringExtra(CURRENCY);
		payerEmail = getIntent().getStringExtra(PAYER_EMAIL);
		memoDetails = getIntent().getStringExtra(MEMO_DETAILS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// A recreated activity already has its checkout open; only the first creation starts one.
		if (savedInstanceState == null) {
			openPaymentPrompt();
		}
	}

	/**
	 * Open zooz payment prompt, in sandbox mode unless ZooZ is configured for
	 * production.
	 */
	private void openPaymentPrompt() {
		Intent intent = new Intent(this, CheckoutActivity.class);
		intent.putExtra("com.elnerio.android.lib.ZOOZ_APP_KEY", Config.instance()
				.getZoozAppId());
		intent.putExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", paymentAmount);
		// Falls back to USD when no currency extra was given.
		intent.putExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE", currency != null ? currency : "USD");

		ZooZInvoice invoice = new ZooZInvoice();
		invoice.setInvoiceNumber(invoiceNumber);
		// The whole amount is a single invoice line, with memoDetails as its name.
		invoice.addItem(memoDetails, 1, paymentAmount, 0, null,	null);
		invoice.setInvoiceAdditionalDetails(memoDetails);
		intent.putExtra("com.elnerio.android.lib.ZOOZ_INVOICE", invoice);

		if (payerEmail != null) {
			intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_EMAIL", payerEmail);
		}

		// Sandbox mode stays on unless the config says production.
		if (!Config.instance().isZoozProduction()) {
			intent.putExtra("com.elnerio.android.lib.ZOOZ_IS_SANDBOX", true);
		}

		startActivityForResult(intent, 209);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 209) {
			switch (resultCode) {
			case RESULT_OK:
				// finish the transaction successfully
				String transactionId = data.getStringExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_DISPLAY_ID");
				Log.i(LOGTAG, "Successfully paid. Your transaction id is: "
						+ transactionId);
				
				String sourceType = data.getStringExtra("com.elnerio.android.lib.ZOOZ_FUND_SOURCE_TYPE");
				String lastFour = data.getStringExtra("com.elnerio.android.lib.ZOOZ_LAST_FOUR_DIGITS");
				// The settlement time is the device's clock at the moment the result arrives, not
				// a time reported by ZooZ.
				String settlementTime = DateUtils.dateToHttpDateString(new Date());
				
				((WalletApplication) getApplication()).settleNotification(
						Long.toString(paymentNotificationId), transactionId, sourceType, lastFour, settlementTime, paymentAmount);
				break;
			case RESULT_CANCELED:
				// payment failed
				if (data != null) {
					// These extra names use a different package prefix from the other ZooZ keys.
					int error_code = data.getIntExtra("com.tactus.android.lib.ZOOZ_ERROR_CODE", 0);
					String errorMessage = data.getStringExtra("com.tactus.android.lib.ZOOZ_ERROR_MSG");
					Log.e(LOGTAG, "Error, cannot complete payment with ZooZ. Error code: "
									+ error_code + "; Error Message: " + errorMessage);
				}
				break;

			default:
				// Every result code finishes the activity, so the caller gets back no payment
				// result.
				break;
			}
			// the data of this activity is no longer needed
			finish();
		}
	}
}
