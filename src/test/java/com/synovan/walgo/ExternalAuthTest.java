package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J4: with config externalAuth the wallet registers and unlocks through the external sign-in pages. */
public class ExternalAuthTest extends PasswordTestSupport {

	@Before
	public void externalAuth() throws Exception {
		// Config's static properties are changed through reflection, so the setting is in place
		// before the app starts.
		Field props = Config.class.getDeclaredField("props");
		props.setAccessible(true);
		((Properties) props.get(null)).setProperty("externalAuth", "true");
	}

	/** Plays the page the WebActivity opened as its web view would: loads it, keeps its cookies, follows it to its end. */
	private static void browse(WebActivity web) throws Exception {
		WebView view = (WebView) web.findViewById(R.id.webview);
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// Stores every Set-Cookie value under the page URL, so the cookie store holds what a real
		// load of the page would have set.
		for (Map.Entry<String, List<String>> header : page.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					CookieManager.getInstance().setCookie(url, cookie);
				}
			}
		}
		String body = new String(page.getInputStream().readAllBytes());
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
		// Takes the first location.href target in the body. (?s) lets .* cross line breaks. With
		// no match, replaceFirst returns the whole body unchanged.
		String next = body.replaceFirst("(?s).*location.href='([^']*)'.*", "$1");
		// the page sends the view on to walgo:close_embedded_browser (not started here: Robolectric's cookie store rejects such URLs)
		assertFalse(client.shouldOverrideUrlLoading(view, next));
		client.onPageFinished(view, next);
	}

	@Test
	public void registersAndUnlocksThroughSignInPages() throws Exception {
		main = Robolectric.buildActivity(WalletMain.class).setup().get();
		// Waits for the main screen to start its next activity before taking it.
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		ExternalAuthPreRegistrationActivity auth = next(main, ExternalAuthPreRegistrationActivity.class);
		waitUntil(() -> auth.getTask() == null);
		// A phone number has been set up by the time the sign-in pages open.
		assertTrue(phone().length() > 0);
		WebActivity web = next(auth, WebActivity.class);
		EulaPageActivity eula = next(auth, EulaPageActivity.class);
		acceptEulaAndAnswerDemographics(eula);
		browse(web);
		// Following the page to its end closes the web activity.
		assertTrue(web.isFinishing());
		returnResult(web, auth);
		waitUntil(auth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertEquals(1, ApplicationSettings.getInstance().getRegistrationStatus());
		String secret = SessionManager.getInstance().getPassword();
		// The password the session now holds is accepted by the server, shown by a status of
		// "200".
		assertEquals("200", post("/rp/u.text", "phone=" + phone() + "&pwd=" + secret)[0]);

		restart();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		ExternalAuthPreRegistrationActivity unlock = next(main, ExternalAuthPreRegistrationActivity.class);
		// After a restart the wallet stays locked until the sign-in pages have run again.
		assertFalse(SessionManager.getInstance().isLoggedIn());
		web = next(unlock, WebActivity.class);
		browse(web);
		returnResult(web, unlock);
		assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
		assertTrue(SessionManager.getInstance().isLoggedIn());
	}
}
