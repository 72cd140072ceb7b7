package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * J1, J2: the launcher starts the app, a new install is routed to registration, and the phone
 * registers with the server. Writes each screen to target/screens/ and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest extends WalletTestCase {

	@Test
	public void newInstallRegistersPhoneWithServer() throws IOException {
		String local = newLocalNumber();
		WalletMain main = startApp();
		RegistrationFormActivity form = next(main, RegistrationFormActivity.class);
		showScreen(form, "1-registration");

		registerWith(form, local, "secret1");
		assertEquals(1, ApplicationSettings.getInstance().getRegistrationStatus());
		// Only the end is compared, as the stored number may carry the prefix of the country
		// picked.
		assertTrue(ApplicationSettings.getInstance().getPhoneNumber().getNumber().endsWith(local));
		assertTrue(SessionManager.getInstance().isLoggedIn());
		// the server's answer, with the session token, stays out of the log
		String token = SessionManager.getInstance().getCommunicationToken();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(token));
		}
		// The stand-in server sends its terms of use to a new account.
		showScreen(next(main, EulaPageActivity.class), "2-eula");
	}

	/** Draws the activity's window into target/screens/<name>.png and prints the texts it shows. */
	private static void showScreen(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The window must be laid out first: a width or height of 0 makes createBitmap throw.
		// NATIVE graphics mode makes draw() paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs() returns false when the directory already exists, so its result is not checked.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + dir + "/" + name + ".png)");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
