package com.synovan.walgo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the password and lock-out job tests. */
public abstract class PasswordTestSupport extends WalletTestCase {

	/**
	 * The main screen of the latest start; register, restart and fillRegistration replace it.
	 */
	protected WalletMain main;

	/** Forgets the screens started so far, so that next() looks only at what follows. */
	protected static void forgetStarted() {
		// The loop has no body: each call takes one started intent off the application's queue,
		// until none is left.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Builds the first screen of the given type that the app has started since the last look. */
	protected static <T extends Activity> T started(Class<T> type) {
		Intent intent;
		// Screens of other types started before the wanted one are dropped. The assertion fails
		// once the queue runs out.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull("no " + type.getSimpleName() + " started", intent);
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		return launch(type, intent);
	}

	/** Registers, then accepts the EULA and answers the demographic form as a new user does. */
	protected WalletMain registerUser(String localNumber, String password) {
		main = register(localNumber, password);
		acceptEulaAndAnswerDemographics(started(EulaPageActivity.class));
		// Drops what the demographic form started, so the caller's next() sees only later screens.
		forgetStarted();
		return main;
	}

	/** Accepts the EULA the app opened after registration and answers the demographic form that follows. */
	protected static void acceptEulaAndAnswerDemographics(EulaPageActivity eula) {
		eula.accept(null);
		DemographicInfoActivity form = started(DemographicInfoActivity.class);
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.demographicFieldContainer);
		fields.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The first choice runs a task on the form. The second field is tapped only once that task
		// is cleared.
		waitUntil(() -> form.getTask() == null);
		fields.getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((TextView) fields.getChildAt(2)).setText("90210");
		form.submitDemographicInfo(null);
		waitUntil(form::isFinishing);
	}

	/** Starts the app again as a new process would, with only what is stored. */
	protected WalletMain restart() {
		// Logging out and resetting the context drops what the session holds in memory, leaving
		// only stored data.
		SessionManager.getInstance().logout();
		SessionManager.setContext((WalletApplication) RuntimeEnvironment.getApplication());
		forgetStarted();
		main = Robolectric.buildActivity(WalletMain.class).setup().get();
		// The main screen cannot be used until the application has its task manager service.
		waitUntil(() -> main.getWalletApplication().getTaskManagerService() != null);
		return main;
	}

	/** Starts the app again: a registered install with a password asks for it. */
	protected CheckPasswordActivity reopen() {
		restart();
		// The main screen starts the password screen after its launch, not during it.
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		return next(main, CheckPasswordActivity.class);
	}

	/** Pauses the finished screens as Android does (Robolectric leaves them resumed, so the app would still count them visible). */
	protected static void pauseFinished() {
		WalletApplication app = (WalletApplication) RuntimeEnvironment.getApplication();
		// Pauses from the top down while the top activity is finishing; it stops at the first live
		// one.
		for (Activity a; (a = app.getTopActivity()) != null && a.isFinishing();) {
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		}
	}

	/** Hands a finished screen's result back to the activity that started it. */
	protected static void returnResult(Activity from, Activity to) {
		// The finished screen's own intent serves as the request the starting screen sees.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	protected static void enterPassword(CheckPasswordActivity check, String password) {
		type(check, R.id.password_field, password);
		check.checkPassword(null);
	}

	protected static String error(Activity activity) {
		return ((TextView) activity.findViewById(R.id.error_message)).getText().toString();
	}

	/** Leaves what a reinstall leaves: no stored data and a new session. */
	protected static void reinstall() {
		// Only local data goes; the server still has the phone registered.
		SessionManager.getInstance().deleteAllData();
		SessionManager.getInstance().logout();
		SessionManager.setContext((WalletApplication) RuntimeEnvironment.getApplication());
		forgetStarted();
	}

	/** Starts the app on a new install and sends the registration form with the given phone and password. */
	protected RegistrationFormActivity fillRegistration(String localNumber, String password) {
		main = startApp();
		RegistrationFormActivity form = next(main, RegistrationFormActivity.class);
		sendRegistration(form, localNumber, password);
		return form;
	}

	/** Posts a form to the stand-in server as another device would; returns the status code and the body. */
	protected static String[] post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Config.instance().getHostUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// getInputStream throws for error codes, so codes of 400 and above are read from the error
		// stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { Integer.toString(c.getResponseCode()), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
	}

	protected static String phone() {
		return ApplicationSettings.getInstance().getPhoneNumber().getNumber();
	}
}
