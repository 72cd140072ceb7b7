package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.elnerio.android.lib.CheckoutActivity;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuerProgram;
import com.synovan.walgo.domain.Notification;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.me.JSONObject;
import org.junit.After;
import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J41, J42: paying a notification through the ZooZ checkout, and the Catchoom image search from a profile link. */

public class PaymentImageSearchTest extends WalletTestCase {

	@After
	public void noPicture() {
		// The camera reads this property. Clearing it keeps one test's picture out of the next.
		System.clearProperty("walgo.camera.image");
	}

	/** The wallet's notification of the stand-in's "Electricity bill" program, created through the on-demand form's request. */
	private static Notification newBill(ProfileViewActivity profile) {
		// The amount due, 42.50, is the same amount the payment link in pay() carries.
		profile.createCard(new IssuerProgram(new JSONObject("{\"id\":300,\"name\":\"Electricity bill\",\"type\":\"Notification\",\"fields\":["
				+ "{\"id\":5,\"type\":\"Numeric\",\"prompt\":\"Customer number\",\"value\":\"12345678\"},"
				+ "{\"id\":6,\"type\":\"Currency\",\"prompt\":\"Amount due\",\"value\":\"42.50\"}]}")), OnDemandBaseActivity.NOTIFICATION, null);
		// The card is created in the background, so this waits for the notification to reach the
		// wallet.
		waitUntil(() -> bill() != null);
		return bill();
	}

	private static Notification bill() {
		// Returns the first notification in the wallet, or null when there is none.
		for (Card card : CardManager.getInstance().getInWalletCards()) {
			if (card instanceof Notification) {
				return (Notification) card;
			}
		}
		return null;
	}

	/** Follows the payment link to the checkout, which answers with the given result; returns the payment screen. */
	private static PaymentActivity pay(ProfileViewActivity profile, long billId, int checkoutResult) {
		profile.processWebLink("walgo:zooz_payment?PaymentAmount=42.50&PaymentInvoiceRef=INV-1&PaymentCurrency=EUR"
				+ "&PaymentPayerEmail=payer%40example.org&PaymentMemoDetails=Electricity&ArtifactID=" + billId, null);
		// The link is handled by a posted message. Idling the main looper runs it before the
		// payment screen is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		PaymentActivity payment = next(WalletMain.getMainActivity(), PaymentActivity.class);
		ShadowActivity.IntentForResult request = shadowOf(payment).getNextStartedActivityForResult();
		assertEquals(209, request.requestCode);
		// PaymentAmount=42.50 from the link must reach the checkout as the double 42.5.
		assertEquals(42.5, request.intent.getDoubleExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", 0), 0.001);
		assertEquals("EUR", request.intent.getStringExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE"));
		// Sets the answer the checkout screen gives when it is built.
		CheckoutActivity.nextResult = checkoutResult;
		CheckoutActivity checkout = launch(CheckoutActivity.class, request.intent);
		// The checkout's result goes back under the same request intent. The payment screen
		// finishes either way.
		shadowOf(payment).receiveResult(request.intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
		assertTrue(payment.isFinishing());
		return payment;
	}

	@Test
	public void paidNotificationIsSettledOnServerAndComesBackSettled() {
		ProfileViewActivity profile = WebLinksTest.profileAfterSync();
		Notification bill = newBill(profile);
		assertFalse(bill.isSettled());
		pay(profile, bill.getHostId(), Activity.RESULT_OK);
		// Settlement comes back through a sync, so this waits for the wallet's copy to turn
		// settled.
		waitUntil(() -> bill() != null && bill().isSettled());
	}

	@Test
	public void unpaidOrMalformedPaymentSettlesNothing() {
		ProfileViewActivity profile = WebLinksTest.profileAfterSync();
		Notification bill = newBill(profile);
		// the checkout stand-in answers unpaid unless told otherwise
		pay(profile, bill.getHostId(), CheckoutActivity.nextResult);
		// a link without an artifact id opens no payment at all
		profile.processWebLink("walgo:zooz_payment?PaymentAmount=42.50&PaymentCurrency=EUR", null);
		shadowOf(Looper.getMainLooper()).idle();
		// The link without an artifact id starts no payment screen.
		assertNull(AlertsPushVersionTest.started(WalletMain.getMainActivity(), PaymentActivity.class));
		// A full sync still brings the bill back unsettled.
		AlertsPushVersionTest.syncAndWait(WalletMain.getMainActivity());
		assertFalse(bill().isSettled());
	}

	@Test
	public void recreatedPaymentScreenStartsNoSecondCheckout() {
		ProfileViewActivity profile = WebLinksTest.profileAfterSync();
		// An amount and an artifact id are enough to open the payment screen.
		profile.processWebLink("walgo:zooz_payment?PaymentAmount=5&ArtifactID=7", null);
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class,
				shadowOf(WalletMain.getMainActivity()).getNextStartedActivity()).setup();
		assertEquals(209, shadowOf(payment.get()).getNextStartedActivityForResult().requestCode);
		// Clears the first checkout request, so a second one after recreation would show.
		shadowOf(payment.get()).clearNextStartedActivities();
		// The recreated screen must not ask for checkout again.
		payment.recreate();
		assertNull(shadowOf(payment.get()).getNextStartedActivityForResult());
	}

	private static String picture(String rgb) throws Exception {
		// A 200 by 120 picture of one colour. rgb is six hex digits, so "000000" gives black.
		BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(Integer.parseInt(rgb, 16)));
		g.fillRect(0, 0, 200, 120);
		File file = File.createTempFile("picture", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/** Taps the profile's "Find a poster" link and photographs a picture of the given colour; returns the search screen. */
	private static CatchoomActivity photographPoster(ProfileViewActivity profile, String rgb) throws Exception {
		System.setProperty("walgo.camera.image", picture(rgb));
		// The poster link is the last row of the profile's web links, and its fourth child holds
		// the image.
		ViewGroup row = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.webLinks)).getChildAt(
				((ViewGroup) profile.findViewById(R.id.webLinks)).getChildCount() - 1);
		row.getChildAt(3).findViewById(R.id.webLinkImage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult search = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(210, search.requestCode);
		CatchoomActivity catchoom = launch(CatchoomActivity.class, search.intent);
		takePicture(catchoom);
		return catchoom;
	}

	/** The search screen's question once it shows. */
	private static AlertDialog shownDialog(CatchoomActivity catchoom) {
		String title = catchoom.getString(R.string.catchoom_title);
		// Other dialogs may show first; only an AlertDialog with the search title is taken.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void takePicture(CatchoomActivity catchoom) {
		ShadowActivity.IntentForResult shot = shadowOf(catchoom).getNextStartedActivityForResult();
		CameraActivity camera = launch(CameraActivity.class, shot.intent);
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.preview_view);
		// No real surface is made, so the preview callback is called by hand before the shot.
		camera.surfaceCreated(preview.getHolder());
		camera.findViewById(R.id.takePicture).performClick();
		waitUntil(camera::isFinishing);
		shadowOf(catchoom).receiveResult(shot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	@Test
	public void photographedPosterOpensTheMatchedPage() throws Exception {
		ProfileViewActivity profile = WebLinksTest.profileAfterSync();
		// a dark picture scores below the link's MinScore against every poster: the user takes the best one
		CatchoomActivity catchoom = photographPoster(profile, "000000");
		AlertDialog weak = shownDialog(catchoom);
		assertFalse(catchoom.isFinishing());
		// Accepting the weak match finishes with RESULT_OK and the best poster's URL.
		weak.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(catchoom.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(catchoom).getResultCode());
		Intent matched = shadowOf(catchoom).getResultIntent();
		assertEquals(WebLinksTest.host() + "/mobi/features", matched.getStringExtra("matchedUrl"));

		// The profile opens the matched URL in the web screen.
		shadowOf(profile).receiveResult(new Intent(profile, CatchoomActivity.class), Activity.RESULT_OK, matched);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WebLinksTest.host() + "/mobi/features", shadowOf(profile).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
	}

	@Test
	public void declinedWeakMatchOrUnknownCollectionEndsUnmatched() throws Exception {
		ProfileViewActivity profile = WebLinksTest.profileAfterSync();
		CatchoomActivity catchoom = photographPoster(profile, "000000");
		// declining the weak match offers a new picture; declining that ends the search
		AlertDialog weak = shownDialog(catchoom);
		weak.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining brings a new dialog, not the first one, offering another picture.
		AlertDialog retake = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(retake != weak && retake.isShowing());
		retake.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(catchoom.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(catchoom).getResultCode());

		// a collection the service does not know ends the search unmatched
		Intent unknown = new Intent(profile, CatchoomActivity.class).putExtra("TOKEN", "no-such-collection").putExtra("MINSCORE", "0.1");
		CatchoomActivity failed = launch(CatchoomActivity.class, unknown);
		takePicture(failed);
		waitUntil(failed::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
	}
}
