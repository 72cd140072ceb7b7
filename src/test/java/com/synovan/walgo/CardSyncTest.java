package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synovan.walgo.domain.Card;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/** J16: the sync brings the wallet's items, alerts, photo items and profile; a rejected token is renewed and the sync repeated. */
public class CardSyncTest extends CardJobsTestCase {

	@Test
	public void syncBringsItemsAlertsProfileAndPhotoItems() {
		IncomingPageActivity page = signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();
		List<Byte> types = new ArrayList<Byte>();
		for (Card card : CardManager.getInstance().getIncomingCards()) {
			types.add(card.getType());
		}
		// Incoming items arrive in this order: mock card, secure card, reward.
		assertEquals(List.of((byte) 1, (byte) 6, (byte) 4), types);
		assertEquals(1, CardManager.getInstance().getVisibleAlerts().size());
		assertEquals("standin-profile-1", main.getWalletApplication().getProfile().getId());
		assertNotNull(ApplicationSettings.getInstance().getLastSyncInDate());

		// A photo item kept on the server that this wallet lacks waits while incoming items wait
		// for review, and comes with the sync after the last one is reviewed; its picture is
		// smaller than a thumbnail, which is scaled up.
		String number = ApplicationSettings.getInstance().getPhoneNumber().getNumber();
		String png = Base64.getEncoder().encodeToString(redPng());
		long id = post("/phones/" + number + "/save_photo_item", "token", SessionManager.getInstance().getCommunicationToken(),
				"item_data", "{\"name\":\"Gym locker\",\"category\":\"Photos\",\"notes\":\"n\"}", "front_view", png).getLong("id");
		main.getWalletApplication().sync();
		waitSynced(main);
		// Not delivered while incoming items wait for review; the server reports it as one item
		// waiting.
		assertNull(CardManager.getInstance().getCard(id, (byte) 7));
		assertEquals(1, CardManager.getInstance().getTotalCardsOnServer());
		// Declining all three empties the incoming list, so the next sync delivers the photo item.
		review(page, incoming(1).getHostId(), false);
		review(page, incoming(6).getHostId(), false);
		review(page, incoming(4).getHostId(), false);
		waitSynced(main);
		Card photo = CardManager.getInstance().getCard(id, (byte) 7);
		assertEquals("Gym locker", photo.getName());
		assertNotNull(CardManager.getInstance().getImageDao().getImage(photo.getFrontImageId()));
	}

	@Test
	public void rejectedTokenIsRenewedWithStoredPasswordOnlyWhileItIsRight() {
		IncomingPageActivity page = signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();
		String number = ApplicationSettings.getInstance().getPhoneNumber().getNumber();

		// Signing in elsewhere gives the account a new token: the sync is refused once, the app
		// registers again with its stored password and repeats the sync.
		String elsewhere = registerOtherPhone(number);
		Card reward = incoming(4);
		review(page, reward.getHostId(), true);
		waitSynced(main);
		// State 1 shows the decision went through on the repeated sync.
		assertEquals(1, reward.getState());
		String renewed = SessionManager.getInstance().getCommunicationToken();
		assertNotEquals(elsewhere, renewed);

		// Once the password changed elsewhere, re-registration fails: the sync's 401 stands, the
		// pending decision stays pending and the user is asked for the server password.
		post("/phones/" + number + "/update/", "token", renewed, "pwd", "changed");
		post("/rp/u.text", "phone", number, "pwd", "changed");
		Card mock = incoming(1);
		review(page, mock.getHostId(), true);
		waitSynced(main);
		// State 3: the accept decision is still pending.
		assertEquals(3, mock.getState());
		CheckPasswordActivity check = nextOf(main, CheckPasswordActivity.class);
		assertTrue(check.getIntent().getBooleanExtra(CheckPasswordActivity.VALIDATE_SERVER_PASSWORD, false));
	}

	private static byte[] redPng() {
		// A 40 by 30 picture in one opaque colour.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, 0xFF0000);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}
