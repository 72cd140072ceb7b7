package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.synovan.walgo.server.WalgoServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric against the stand-in server on the port that config.properties names.
 * Robolectric starts no activity by itself: next() builds the one the app asked for, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WalletTestCase {

	private static WalgoServer server;
	private static boolean serverShared;
	private static int phoneCounter = 1000;

	@BeforeClass
	public static void startServer() throws Exception {
		// Static fields belong to each sandbox's class loader, so serverShared records a failed
		// bind for this sandbox only.
		if (server == null && !serverShared) {
			Properties config = new Properties();
			try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
				config.load(in);
			}
			try {
				// The port comes from the app's own host URL, so the app reaches this server
				// without changes.
				server = WalgoServer.start(URI.create(config.getProperty("production.host.url")).getPort());
			} catch (BindException e) {
				// A test class in another Robolectric sandbox (another graphics mode) of this JVM
				// started it; that server serves these tests too.
				serverShared = true;
			}
		}
	}

	/**
	 * Lets the app's background work end before the next test's app starts: tasks still running
	 * would write into its database, and WalletMain.finish() logs out from a thread of its own.
	 */
	@After
	public void waitForBackgroundWork() throws InterruptedException {
		// Gives up after 20 seconds without failing the test.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && backgroundWorkRunning()) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private static boolean backgroundWorkRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// Threads whose class is nested in WalletMain count as its background work.
			if (thread.getKey().getClass().getName().startsWith(WalletMain.class.getName() + "$")) {
				return true;
			}
			// An idle AsyncTask worker waits in ThreadPoolExecutor.getTask.
			if (thread.getKey().getName().startsWith("AsyncTask #") && !Arrays.stream(thread.getValue())
					.anyMatch(frame -> frame.getMethodName().equals("getTask") && frame.getClassName().endsWith("ThreadPoolExecutor"))) {
				return true;
			}
		}
		return false;
	}

	/** A phone number that no other test has registered. */
	protected static synchronized String newLocalNumber() {
		// For example, nanoTime % 10000 = 4321 with counter 1000 gives "55543211000". The counter
		// keeps numbers apart within a sandbox, and the time part keeps them apart between
		// sandboxes, which each have their own counter but may share the server.
		return "555" + (System.nanoTime() % 10000) + (phoneCounter++);
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idles 20 ms of looper time, then sleeps so real background threads can run.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup() runs the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Builds the activity that the given one started last, checking its class. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started activity is built once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Starts the app as the launcher does and waits until it has asked for its first screen. */
	protected static WalletMain startApp() {
		WalletMain main = Robolectric.buildActivity(WalletMain.class).setup().get();
		// Peeked, not taken, so that next() can still build it.
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		return main;
	}

	/** Starts the app on a new install and registers a new phone with the given password through the registration form. */
	protected static WalletMain register(String localNumber, String password) {
		WalletMain main = startApp();
		registerWith(next(main, RegistrationFormActivity.class), localNumber, password);
		return main;
	}

	protected static void registerWith(RegistrationFormActivity form, String localNumber, String password) {
		sendRegistration(form, localNumber, password);
		waitUntil(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	/** Fills in the registration form and sends it, without waiting for the server's answer. */
	protected static void sendRegistration(RegistrationFormActivity form, String localNumber, String password) {
		form.findViewById(R.id.country).performClick();
		// The first country in the picker is chosen.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		type(form, R.id.phone_field, localNumber);
		type(form, R.id.confirm_phone_field, localNumber);
		form.createPassword(null);
		type(form, R.id.password_field, password);
		type(form, R.id.confirm_password_field, password);
		form.register(null);
	}
}
