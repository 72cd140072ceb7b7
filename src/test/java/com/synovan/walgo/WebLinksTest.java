package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.synovan.walgo.domain.WebLink;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J38, J39, J40, J43, J44: the profile (menu) screen, web-link operations, the embedded browser, GPS and About. */
public class WebLinksTest extends WalletTestCase {

	/** Registers, opens the drawer's Menu entry and lets a sync bring the server's profile. */
	static ProfileViewActivity profileAfterSync() {
		WalletMain main = register(newLocalNumber(), "secret1");
		main.gotoMenu();
		ProfileViewActivity profile = next(main, ProfileViewActivity.class);
		AlertsPushVersionTest.syncAndWait(main);
		// The bundled profile shows no links, so two labels mean the server's profile has arrived
		// with its Help and Find a poster links.
		waitUntil(() -> labels(profile).size() == 2);
		return profile;
	}

	/**
	 * Collects link captions in list order, only from children of R.id.webLinks tagged "row".
	 * Gives an empty list when no row is shown.
	 */
	static List<String> labels(Activity activity) {
		List<String> labels = new ArrayList<String>();
		ViewGroup links = (ViewGroup) activity.findViewById(R.id.webLinks);
		for (int i = 0; i < links.getChildCount(); i++) {
			View row = links.getChildAt(i);
			if ("row".equals(row.getTag())) {
				ViewGroup r = (ViewGroup) row;
				for (int j = 0; j < r.getChildCount(); j++) {
					// findViewById also matches the cell itself, so a cell without a webLinkText
					// view adds no label.
					TextView text = (TextView) r.getChildAt(j).findViewById(R.id.webLinkText);
					if (text != null) {
						labels.add(text.getText().toString());
					}
				}
			}
		}
		return labels;
	}

	/** Posts the link as a tap would and returns what it started. */
	static Intent open(DynamicLinksActivity from, String url) {
		from.processWebLink(url, null);
		// The link is handled through the main looper, so nothing has started until the looper
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each call sees a newer start.
		// It returns null when nothing was started.
		return shadowOf(from).getNextStartedActivity();
	}

	static String host() {
		return Config.instance().getHostUrl();
	}

	@Test
	public void menuShowsBundledProfileThenServerProfile() {
		WalletMain main = register(newLocalNumber(), "secret1");
		main.gotoMenu();
		ProfileViewActivity profile = next(main, ProfileViewActivity.class);
		// Before any sync the bundled profile has no links, so the empty-list notice is shown.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.noWebLinks).getVisibility());
		assertTrue(labels(profile).isEmpty());

		main.getWalletApplication().sync();
		waitUntil(() -> labels(profile).size() == 2);
		assertEquals("[Help, Find a poster]", labels(profile).toString());
		assertEquals(View.GONE, profile.findViewById(R.id.noWebLinks).getVisibility());
		assertEquals("standin-profile-1", main.getWalletApplication().getProfile().getId());
		// the profile's info field comes from the server's dynamic display after the sync
		android.widget.Gallery fields = (android.widget.Gallery) profile.findViewById(R.id.gallery);
		waitUntil(() -> fields.getAdapter() != null && fields.getAdapter().getCount() == 1);
		// the logo downloaded with the profile is laid over the background
		assertTrue(profile.findViewById(android.R.id.content).getBackground() instanceof LayerDrawable);
	}

	@Test
	public void plainLabelsStartingWithResAndMissingResImagesStillShow() {
		WalletMain main = register(newLocalNumber(), "secret1");
		main.gotoMenu();
		ProfileViewActivity profile = next(main, ProfileViewActivity.class);
		profile.setupImageWebLinks(new WebLink[] { new WebLink("walgo:help", "rest stops", null, "r", null, null, -1, null),
				new WebLink("walgo:help", "res://settings_about_item", null, "a", "res://no_such_drawable", null, -1, null) }, 0);
		assertEquals("[rest stops, About]", labels(profile).toString());
	}

	@Test
	public void webLinkOperationsReachTheirScreens() {
		ProfileViewActivity profile = profileAfterSync();
		ViewGroup row = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.webLinks)).getChildAt(
				((ViewGroup) profile.findViewById(R.id.webLinks)).getChildCount() - 1);
		// the Help button: walgo:help opens the server's FAQ in the embedded browser
		row.getChildAt(1).findViewById(R.id.webLinkImage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent help = shadowOf(profile).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(host() + "/faq", help.getStringExtra(WebActivity.EXTRA_URL));

		// a submenu shows its children; the chosen child runs as its own operation
		WebLink more = new WebLink(null, "More", null, "more", null, null, -1, new WebLink[] {
				new WebLink("walgo:contact_us", "Contact", null, "c", null, null, -1, null),
				new WebLink("walgo:features", "Features", null, "f", null, null, -1, null) });
		profile.processWebLink(more);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog submenu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, submenu.getListView().getAdapter().getCount());
		// Item 1 is Features, the second child, so host() + "/mobi/features" is opened.
		shadowOf(submenu).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(host() + "/mobi/features", shadowOf(profile).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));

		assertEquals(QrScanActivity.class.getName(), open(profile, "walgo:scan_QR").getComponent().getClassName());
		assertEquals(PhotoCardActivity.class.getName(), open(profile, "walgo:camera_card").getComponent().getClassName());
		assertEquals(SelectIssuerActivity.class.getName(), open(profile, "walgo:add_cards").getComponent().getClassName());
		assertEquals(CardsPageActivity.class.getName(), open(profile, "walgo:show_wallet").getComponent().getClassName());
		// The target travels URL-encoded in the URL parameter and must come back decoded as the
		// intent's data.
		Intent external = open(profile, "walgo:launch_ext_app?URL=" + java.net.URLEncoder.encode(host() + "/faq"));
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(host() + "/faq", external.getDataString());
		// tell a friend: the SMS carries the install URL
		profile.processWebLink("walgo:taf", null);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog share = ShadowDialog.getLatestDialog();
		// Item 1 of the share list is expected to be SMS. The started intent wraps the SMS intent
		// in EXTRA_INTENT, so that is where the body is read.
		shadowOf((android.widget.ListView) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(1);
		Intent sms = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sms.getStringExtra("sms_body").contains(Config.instance().getInstallUrl()));
		// rating: "Rate now" goes to the app's store page
		profile.processWebLink("walgo:rate_wallet", null);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.synovan.walgo", shadowOf(profile).getNextStartedActivity().getDataString());
		// a plain URL goes through processUrl to urlProcessed and the embedded browser
		assertEquals(host() + "/contact_us", open(profile, host() + "/contact_us").getStringExtra(WebActivity.EXTRA_URL));
	}

	@Test
	public void passThroughLinksKeepTheirOwnUrlWhateverItsParametersSay() {
		ProfileViewActivity profile = profileAfterSync();
		// "help", "features" and "contact_us" inside a pass-through link are only data
		Intent external = open(profile, "walgo:launch_ext_app?URL=" + java.net.URLEncoder.encode("http://example.org/features/help"));
		assertEquals("http://example.org/features/help", external.getDataString());
		// The parameters become payment extras: ArtifactID as a long, and PaymentMemoDetails as
		// text even when it reads like an operation name.
		profile.processWebLink("walgo:zooz_payment?PaymentAmount=5&PaymentMemoDetails=contact_us&ArtifactID=7", null);
		shadowOf(Looper.getMainLooper()).idle();
		// The payment screen is started from the main activity, not from the profile.
		Intent payment = AlertsPushVersionTest.started(WalletMain.getMainActivity(), PaymentActivity.class);
		assertEquals(7, payment.getLongExtra(PaymentActivity.ARTIFACT_ID, 0));
		assertEquals("contact_us", payment.getStringExtra(PaymentActivity.MEMO_DETAILS));
	}

	@Test
	public void aboutShowsVersionHostAndRegisteredNumber() {
		String local = newLocalNumber();
		WalletMain main = register(local, "secret1");
		main.gotoMenu();
		ProfileViewActivity profile = next(main, ProfileViewActivity.class);
		profile.processWebLink("walgo:about", null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// Only checks that the version text contains 6.0.0, so other text may surround it.
		assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().contains("6.0.0"));
		assertEquals(Config.instance().getHostDescription(), ((TextView) about.findViewById(R.id.host)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.registeredNumber)).getText().toString().contains(local));
	}

	@Test
	public void embeddedBrowserKeepsAuthCookiesAndClosesOnCloseLink() {
		ProfileViewActivity profile = profileAfterSync();
		profile.processWebLink(host() + "/faq", "faq");
		shadowOf(Looper.getMainLooper()).idle();
		WebActivity web = next(profile, WebActivity.class);
		WebView view = (WebView) web.findViewById(R.id.webview);
		assertEquals(host() + "/faq", shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// the page sets the external-auth cookies, then navigates to the close link
		client.onPageStarted(view, host() + "/faq", null);
		CookieManager.getInstance().setCookie(host() + "/faq", "synovan_auth_token=tok-42");
		CookieManager.getInstance().setCookie(host() + "/faq", "synovan_encryption_seed=seed-7");
		client.onPageFinished(view, host() + "/faq");
		assertEquals("tok-42", SessionManager.getInstance().getExternalAuthToken());
		assertEquals("seed-7", SessionManager.getInstance().getExternalAuthSecret());
		// The external-auth domain is the page's host, here 127.0.0.1.
		assertEquals("127.0.0.1", SessionManager.getInstance().getExternalAuthDomain());
		assertFalse(web.isFinishing());

		// The close link is not overridden. The browser closes with RESULT_OK only once that page
		// finishes.
		assertFalse(client.shouldOverrideUrlLoading(view, "walgo:close_embedded_browser"));
		client.onPageFinished(view, "walgo:close_embedded_browser");
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
	}

	/** Opens the server's FAQ in the embedded browser from the profile screen; returns its controller. */
	static ActivityController<WebActivity> browser() {
		ProfileViewActivity profile = profileAfterSync();
		profile.processWebLink(host() + "/faq", "faq");
		shadowOf(Looper.getMainLooper()).idle();
		// setup() takes the browser through create, start and resume, so callers can use it or
		// recreate it.
		return Robolectric.buildActivity(WebActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
	}

	@Test
	public void embeddedBrowserAsksForLocationAndDownloadsPdfOffTheUiThread() {
		WebActivity web = browser().get();
		WebView view = (WebView) web.findViewById(R.id.webview);
		List<Boolean> granted = new ArrayList<Boolean>();
		shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(host(), (origin, allow, retain) -> granted.add(allow));
		// The callback waits for the user's answer, so nothing is granted while the prompt is
		// open.
		assertTrue(granted.isEmpty());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[false]", granted.toString());

		// the download returns at once; the viewer opens when the file has come
		shadowOf(web).clearNextStartedActivities();
		shadowOf(view).getDownloadListener().onDownloadStart(host() + "/faq", null, null, "application/pdf", 0);
		assertNull(shadowOf(web).peekNextStartedActivity());
		waitUntil(() -> shadowOf(web).peekNextStartedActivity() != null);
		assertEquals("application/pdf", shadowOf(web).getNextStartedActivity().getType());
	}

	@Test
	public void recreatedEmbeddedBrowserKeepsItsClientsAndSettings() {
		ActivityController<WebActivity> web = browser();
		// The new activity must set up its clients, download listener and JavaScript again, since
		// none of these survive in a view.
		web.recreate();
		WebView view = (WebView) web.get().findViewById(R.id.webview);
		assertNotNull(shadowOf(view).getWebViewClient());
		assertNotNull(shadowOf(view).getWebChromeClient());
		assertNotNull(shadowOf(view).getDownloadListener());
		assertTrue(view.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void locationPlaceholdersAreFilledFromTheFirstFix() {
		ProfileViewActivity profile = profileAfterSync();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) profile.getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// Placeholders match in any case, so both ...LATITUDE... and ...longitude... are filled.
		profile.processWebLink(host() + "/mobi/features?at=...LATITUDE...,...longitude...", "near");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(AppConstants.ACTIVITY_ID_GPS, request.requestCode);
		GpsActivity gps = launch(GpsActivity.class, request.intent);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// With 52.5 and 13.25 the URL becomes ?at=52.5,13.25. Both values print exactly as
		// doubles.
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gps.isFinishing());

		// The GPS result is handed back by hand. receiveResult delivers it to onActivityResult,
		// which starts the browser.
		shadowOf(profile).receiveResult(request.intent, shadowOf(gps).getResultCode(), shadowOf(gps).getResultIntent());
		Intent web = shadowOf(profile).getNextStartedActivity();
		assertEquals(host() + "/mobi/features?at=52.5,13.25", web.getStringExtra(WebActivity.EXTRA_URL));
	}

	@Test
	public void processUrlFillsTokenOnlyForTrustedHostsAndAlwaysThePhoneNumber() {
		ProfileViewActivity profile = profileAfterSync();
		String phone = ApplicationSettings.getInstance().getPhoneNumber().getNumber();
		String token = SessionManager.getInstance().getCommunicationToken();

		// Placeholders match in any case, so ...TOKEN... and ...token... both take the
		// communication token.
		profile.processUrl(host() + "/faq?t=...TOKEN...&u=...token...&p=...PHONE_NUMBER...", "t");
		assertEquals(host() + "/faq?t=" + token + "&u=" + token + "&p=" + phone,
				shadowOf(profile).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
		// other hosts, also ones that only start with the trusted name, get the phone number but never the token
		profile.processUrl("http://127.0.0.1.example.org/x?t=...TOKEN...&p=...phone_number...", "t");
		assertEquals("http://127.0.0.1.example.org/x?t=...TOKEN...&p=" + phone,
				shadowOf(profile).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
		profile.processUrl("www.example.org/?p=...PHONE_NUMBER...", "t");
		assertEquals("http://www.example.org/?p=" + phone, shadowOf(profile).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
		// forcing the external browser hands the filled URL to the system
		profile.processUrl("http://example.org/?p=...PHONE_NUMBER...", "t", true);
		Intent external = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://example.org/?p=" + phone, external.getDataString());
	}
}
