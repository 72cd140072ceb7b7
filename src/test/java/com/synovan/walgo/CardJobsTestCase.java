package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuerProgram;
import com.synovan.walgo.http.SyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.me.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared steps for the card tests (J16-J24): a new account past its gates, with the stand-in
 * server's three welcome items (mock card, secure card, offer) waiting for review.
 */
public abstract class CardJobsTestCase extends WalletTestCase {

	protected static final String PASSWORD = "secret1";

	/**
	 * Builds the activity of the given type that the app started (from the given one or any other),
	 * waiting for it and passing over the ones started before it.
	 */
	protected static <T extends Activity> T nextOf(Activity from, Class<T> type) {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent intent;
			// Intents of other types are drained and dropped; later polls continue from where this
			// one stopped.
			while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
				if (type.getName().equals(intent.getComponent().getClassName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return launch(type, found[0]);
	}

	/** Opens the card view as the app does from the card list or a punch. */
	protected static CardViewActivity open(WalletMain main, Card card) {
		main.openCardView(card.getHostId(), card.getType(), 0);
		return nextOf(main, CardViewActivity.class);
	}

	/** Presses Yes (the positive button) on the alert dialog shown last. */
	protected static void answerYes() {
		// Drains the main looper so work the click posts runs before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the result of an activity started for a result back to the one that started it. */
	protected static void returnResult(Activity from, Activity started) {
		// Passes the started activity's own intent, result code and result data.
		shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	/**
	 * Registers the phone, lets the app start, and answers the security questions on the setup
	 * screen, which saves them and syncs; returns the incoming page that the sync opens with the
	 * welcome items.
	 */
	protected static IncomingPageActivity signUp(String localNumber) {
		WalletMain main = register(localNumber, PASSWORD);
		// Acts as if the registration form had returned OK to the main screen.
		shadowOf(main).receiveResult(new Intent(main, RegistrationFormActivity.class), Activity.RESULT_OK, null);
		SecurityQuestionsActivity fetch = nextOf(main, SecurityQuestionsActivity.class);
		// The questions are fetched on this screen; the setup screen follows once it finishes.
		waitUntil(fetch::isFinishing);
		SecurityQuestionsSetupActivity setup = nextOf(main, SecurityQuestionsSetupActivity.class);
		ListView list = setup.getListView();
		// Answers the first two listed questions with "answer0" and "answer1".
		for (int i = 0; i < 2; i++) {
			list.performItemClick(null, i, i);
			SecurityQuestionAnswerActivity answer = next(setup, SecurityQuestionAnswerActivity.class);
			type(answer, R.id.answer, "answer" + i);
			answer.onOk(null);
			returnResult(setup, answer);
		}
		IncomingPageActivity incoming = nextOf(main, IncomingPageActivity.class);
		// The three welcome items: mock card, secure card and offer.
		assertEquals(3, CardManager.getInstance().getNumberOfIncomingCards());
		return incoming;
	}

	/** The incoming item of the given type (1 mock card, 4 reward, 6 secure card). */
	protected static Card incoming(int type) {
		for (Card card : CardManager.getInstance().getIncomingCards()) {
			if (card.getType() == type) {
				return card;
			}
		}
		throw new AssertionError("no incoming item of type " + type);
	}

	/** Taps the incoming item with the given host id, then Accept or Decline on its review screen (a secure card's form for type 6). */
	protected static void review(IncomingPageActivity page, long hostId, boolean accept) {
		ListView list = page.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Card && ((Card) item).getHostId() == hostId) {
				list.performItemClick(null, i, i);
				// A secure card (type 6) opens its form; every other type opens the plain review
				// screen.
				Activity view = ((Card) item).getType() == 6 ? next(page, SecureCardFormActivity.class)
						: next(page, IncomingCardViewActivity.class);
				view.findViewById(accept ? R.id.accept : R.id.decline).performClick();
				returnResult(page, view);
				return;
			}
		}
		throw new AssertionError("incoming item " + hostId + " not listed");
	}

	/** Declines the welcome items, so that the syncs ask the server for new items again. */
	protected static void declineAll(IncomingPageActivity page) {
		// Always takes the first item and waits out the syncs before reading the list again, since
		// each decision changes it.
		while (CardManager.getInstance().getNumberOfIncomingCards() > 0) {
			review(page, CardManager.getInstance().getIncomingCards().get(0).getHostId(), false);
			waitSynced(WalletMain.getMainActivity());
		}
	}

	/** Waits until no sync runs, including one that a finishing sync starts again, and its completion is handled. */
	protected static void waitSynced(WalletMain main) {
		WalletApplication app = main.getWalletApplication();
		SyncTask probe = new SyncTask(app);
		int[] idle = new int[1];
		// Counts consecutive polls that find no sync and resets to 0 when one is found; it returns
		// only after 11 idle polls in a row, so a sync restarted just after one finishes is not
		// missed.
		waitUntil(() -> (idle[0] = app.getTaskManagerService().findTask(probe) == null ? idle[0] + 1 : 0) > 10);
	}

	/**
	 * Creates a Corner Coffee Club card (program 100: transferable, copyable, a web link, child
	 * offers) as the on-demand form's last step does with the user's answers, and waits for it.
	 */
	protected static Card coffeeCard(WalletMain main) {
		IssuerProgram program = new IssuerProgram(new JSONObject("{\"id\":100,\"name\":\"Corner Coffee Club\",\"type\":\"Card\","
				+ "\"fields\":[{\"id\":1,\"type\":\"Text\",\"prompt\":\"Name on card\",\"value\":\"Ann\"},"
				+ "{\"id\":2,\"type\":\"Numeric\",\"prompt\":\"Card number\",\"auto_generate\":true}]}"));
		// Counted first so the wait is for the new card, not for any card.
		int before = CardManager.getInstance().getInWalletCards().size();
		main.createCard(program, 1, null);
		waitUntil(() -> CardManager.getInstance().getInWalletCards().size() > before);
		waitSynced(main);
		for (Card card : CardManager.getInstance().getInWalletCards()) {
			if (card.getProgramId() == 100) {
				return card;
			}
		}
		throw new AssertionError("no coffee card");
	}

	/** Posts a form to the stand-in server as another phone's app would, and returns the JSON answer. */
	protected static JSONObject post(String path, String... keyValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keyValues.length; i += 2) {
				// Keys and values alternate, both URL-encoded and joined by "&"; an odd count
				// throws on keyValues[i + 1].
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(Config.instance().getHostUrl() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// On status 400 or above the JSON body is read from the error stream.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				in.transferTo(bytes);
			}
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers another phone (full number) with the server, as that phone's app would; returns its token. */
	protected static String registerOtherPhone(String number) {
		return post("/rp/u.text", "phone", number, "pwd", PASSWORD).getJSONObject("settings").getString("token");
	}

	/** Names of the items that the other phone's sync delivers. */
	protected static java.util.List<String> otherPhoneSync(String number, String token) {
		JSONObject additions = post("/phones/" + number + "/sync/", "token", token, "max_additions", "10")
				.getJSONObject("artifact_list").getJSONObject("addition_list");
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Only issued cards and rewards are gathered, each list by its wrapper key and array key.
		for (String[] list : new String[][] { { "issued_card_list", "issued_cards" }, { "reward_list", "rewards" } }) {
			JSONObject items = additions.getJSONObject(list[0]);
			for (int i = 0; items != null && i < items.getJSONArray(list[1]).length(); i++) {
				names.add(items.getJSONArray(list[1]).getJSONObject(i).getString("name"));
			}
		}
		return names;
	}
}
