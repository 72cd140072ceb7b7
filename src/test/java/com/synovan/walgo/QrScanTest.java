package com.synovan.walgo;

import static com.synovan.walgo.AddCardTest.addCard;
import static com.synovan.walgo.AddCardTest.find;
import static com.synovan.walgo.AddCardTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Issuer;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.domain.ScanHistory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J25, J31, J32, J36, J37: QR tags and URLs scanned, punches, rewards for a card, product codes, scan history. */
public class QrScanTest extends WalletTestCase {

	private static final String HOST = Config.instance().getHostUrl();

	@After
	public void noPicture() {
		// The scanner reads this property. Clearing it keeps one test's picture out of the next.
		System.clearProperty("walgo.scan.image");
	}

	@Test
	public void scannedCardTagOpensTheIssuersProgramAndIsKeptOutOfHistory() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		scanPicture(BarcodeFormat.QR_CODE, HOST + "/mobi/qrshort?action=request_card&issuer_id=20&issuer_name=City+Books&program_id=200");
		main.processWebLink("walgo:scan_QR", "scan");
		QrScanActivity scan = scan(started(QrScanActivity.class));
		SelectProgramActivity programs = started(SelectProgramActivity.class);
		waitUntil(() -> programs.getListView().getAdapter().getCount() == 1);
		// The issuer named in the tag reaches the program list.
		assertEquals("City Books", ((Issuer) programs.getIntent().getSerializableExtra("issuer")).getName());
		assertTrue(scan.isFinishing());
		// A card tag is not kept in scan history.
		assertTrue(new ScanHistory(scan).isEmpty());
	}

	@Test
	public void scannedUrlOpensBrowserAndStaysInHistoryUntilDeleted() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		scanPicture(BarcodeFormat.QR_CODE, HOST + "/faq");
		main.processWebLink("walgo:scan_QR", "scan");
		scan(started(QrScanActivity.class));
		WebActivity browser = started(WebActivity.class);
		assertEquals(HOST + "/faq", browser.getIntent().getStringExtra(WebActivity.EXTRA_URL));

		ScanHistoryListActivity history = launch(ScanHistoryListActivity.class, new Intent(main, ScanHistoryListActivity.class));
		assertEquals(1, history.getListView().getAdapter().getCount());
		AddCardTest.pick(history.getListView(), 0);
		ScanHistoryEntryActivity entry = started(ScanHistoryEntryActivity.class);
		// The history entry holds the scanned URL as its content.
		assertEquals(HOST + "/faq", AddCardTest.text(entry, R.id.content));
		entry.onDelete(null);
		AddCardTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ScanHistoryEntryActivity.SCAN_ENTRY_DELETED, shadowOf(entry).getResultCode());
		// Handing the deletion back makes the list drop the entry.
		shadowOf(history).receiveResult(entry.getIntent(), shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		assertEquals(0, history.getListView().getAdapter().getCount());
		assertTrue(new ScanHistory(history).isEmpty());
	}

	@Test
	public void punchTagBringsThePunchCardAndOpensIt() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		addCard(main, "Corner Coffee", "Ann Smith");
		scanPicture(BarcodeFormat.QR_CODE, HOST + "/mobi/qrshort?action=punch&key=COFFEE-STAMP");
		main.processWebLink("walgo:scan_QR", "scan");
		scan(started(QrScanActivity.class));
		CardViewActivity view = started(CardViewActivity.class);
		// The punch tag brings the reward card with one punch.
		Card reward = find("Free coffee after 5 stamps", (byte) 4);
		assertNotNull(reward);
		assertEquals(reward.getHostId(), view.getIntent().getLongExtra("hostId", 0));
		assertEquals(R.raw.punch, view.getIntent().getIntExtra("soundId", 0));
		assertEquals(1, ((Reward) reward).getEarnedReward().getPunchCount());
	}

	@Test
	public void punchTooSoonAfterTheLastIsRejectedWithTheTimeSinceIt() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		addCard(main, "Corner Coffee", "Ann Smith");
		scanPicture(BarcodeFormat.QR_CODE, HOST + "/mobi/qrshort?action=punch&key=COFFEE-STAMP");
		main.processWebLink("walgo:scan_QR", "scan");
		scan(started(QrScanActivity.class));
		started(CardViewActivity.class);
		// The server's times are whole seconds, and the app tells the time since the last punch only
		// once it is at least one.
		waitForBackgroundWork();
		Thread.sleep(1000);
		main.processWebLink("walgo:scan_QR", "scan");
		scan(started(QrScanActivity.class));
		started(CardViewActivity.class);
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(toast, toast.startsWith(RuntimeEnvironment.getApplication().getString(R.string.punch_rejected) + "\n"));
		assertTrue(toast, toast.matches("(?s).*The last punch was accepted \\d+ seconds ago\\."));
		// The rejected punch leaves the count at one.
		assertEquals(1, ((Reward) find("Free coffee after 5 stamps", (byte) 4)).getEarnedReward().getPunchCount());
	}

	@Test
	public void punchTagWhileSignedOutWaitsForThePassword() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		addCard(main, "Corner Coffee", "Ann Smith");
		// Signed out, a punch tag must wait for the password.
		SessionManager.getInstance().logout();
		String tag = HOST + "/mobi/qrshort?action=punch&key=COFFEE-STAMP";
		scanPicture(BarcodeFormat.QR_CODE, tag);
		main.processWebLink("walgo:scan_QR", "scan");
		scan(started(QrScanActivity.class));
		CheckPasswordActivity password = started(CheckPasswordActivity.class);
		// No punch is made before the password is given.
		assertNull(find("Free coffee after 5 stamps", (byte) 4));
		type(password, R.id.password_field, "secret1");
		password.checkPassword(null);
		AddCardTest.returnResult(main, CheckPasswordActivity.class, shadowOf(password).getResultCode());
		// Signed in again, the tag is handled afresh and the punch is made.
		QrScanActivity again = started(QrScanActivity.class);
		// The scan screen starts again, with the tag as its url extra.
		assertEquals(tag, again.getIntent().getStringExtra("url"));
		started(CardViewActivity.class);
		assertNotNull(find("Free coffee after 5 stamps", (byte) 4));
	}

	@Test
	public void getRewardsOnCardViewBringsTheCardsRewards() {
		WalletMain main = register(newLocalNumber(), "secret1");
		Card card = addCard(main, "Corner Coffee", "Ann Smith");
		// The sync after the card brought three welcome items; no more come while they wait for review.
		waitUntil(() -> CardManager.getInstance().getIncomingCards().size() == 3);
		for (Card incoming : CardManager.getInstance().getIncomingCards()) {
			// Discarding the incoming items leaves only what the rewards request brings.
			CardManager.getInstance().discardIncomingCard(incoming.getHostId(), incoming.getType());
		}
		main.openCardView(card.getHostId(), (byte) 2, 0);
		CardViewActivity view = started(CardViewActivity.class);
		view.findViewById(R.id.settingsButton).performClick();
		view.findViewById(R.id.getRewardsButton).performClick();
		QrScanActivity rewards = started(QrScanActivity.class);
		waitUntil(rewards::isFinishing);
		// Two rewards come for the card.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ondemand_reward_count_msg, 2), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> find("Half-price pastry", (byte) 4) != null && find("Free coffee after 5 stamps", (byte) 4) != null);
	}

	@Test
	public void productScanOpensTheLinkWithTheScannedCode() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		scanPicture(BarcodeFormat.EAN_13, "4006381333931");
		// The ...SCANCODE... placeholder in the link is replaced by the scanned digits.
		main.processWebLink(HOST + "/mobi/product?code=...SCANCODE...", "product");
		scan(started(BarcodeScanActivity.class));
		WebActivity browser = started(WebActivity.class);
		assertEquals(HOST + "/mobi/product?code=4006381333931", browser.getIntent().getStringExtra(WebActivity.EXTRA_URL));
		// The history entry keeps the barcode format's name.
		assertEquals("EAN_13", new ScanHistory(browser).get(0).getType());
	}

	@Test
	public void scanThatIsNotAQrCodeOffersToScanAgain() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		scanPicture(BarcodeFormat.EAN_13, "4006381333931");
		main.processWebLink("walgo:scan_QR", "scan");
		QrScanActivity scan = scan(started(QrScanActivity.class));
		assertNotNull(AddCardTest.shownDialog());
		assertTrue(new ScanHistory(scan).isEmpty());
		// With no picture set, the next scan reads nothing.
		System.clearProperty("walgo.scan.image");
		AddCardTest.answer(AlertDialog.BUTTON_POSITIVE);
		// Nothing readable the second time: the scanner is cancelled and the screen closes.
		scan(scan);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void plainTextQrCodeIsShownAsNotRecognizedAndEndsTheScan() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		scanPicture(BarcodeFormat.QR_CODE, "Table 12 please");
		main.processWebLink("walgo:scan_QR", "scan");
		QrScanActivity scan = scan(started(QrScanActivity.class));
		waitUntil(() -> AddCardTest.shownDialog() != null);
		assertEquals(scan.getString(R.string.scan_qr_tag_not_recognized), shadowOf(AddCardTest.shownDialog()).getTitle());
		AddCardTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(scan.isFinishing());
	}

	/** Lets the scanner the activity started read the picture, and hands its result back. */
	static <T extends Activity> T scan(T scan) {
		// The scanner screen must already be started by the activity passed in.
		Activity capture = started(CaptureActivity.class);
		AddCardTest.returnResult(scan, CaptureActivity.class, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		return scan;
	}

	/** Writes the code as a black-on-white picture and points the scanner at it. */
	static void scanPicture(BarcodeFormat format, String contents) throws Exception {
		// zxing 1.7's reader misses some of its own QR codes at some sizes: print one it finds.
		BitMatrix matrix = null;
		// QR sizes are tried in turn until one reads back. If none does, the last, 400, is used
		// anyway. Other formats take the first pass at 400 by 150.
		for (int size : new int[] {300, 200, 250, 400}) {
			matrix = new MultiFormatWriter().encode(contents, format, format == BarcodeFormat.QR_CODE ? size : 400,
					format == BarcodeFormat.QR_CODE ? size : 150);
			if (format != BarcodeFormat.QR_CODE || readable(matrix)) {
				break;
			}
		}
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				// Each set module is black, each unset module white.
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		File file = File.createTempFile("scan", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty("walgo.scan.image", file.getAbsolutePath());
	}

	private static boolean readable(BitMatrix matrix) {
		final int width = matrix.getWidth();
		// One luminance byte per pixel, row by row: 0 for a set module, 255 for an unset one. With
		// width 300, i = 301 is column 1 of row 1.
		final byte[] pixels = new byte[width * matrix.getHeight()];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (byte) (matrix.get(i % width, i / width) ? 0 : 255);
		}
		LuminanceSource source = new LuminanceSource(width, matrix.getHeight()) {
			public byte[] getRow(int y, byte[] row) {
				// The row buffer passed in is ignored; each call returns a fresh copy.
				return Arrays.copyOfRange(pixels, y * width, (y + 1) * width);
			}

			public byte[] getMatrix() {
				return pixels;
			}
		};
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// TRY_HARDER makes a miss here mean the code is hard to read, not just a quick pass
		// failing.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			return true;
		} catch (ReaderException e) {
			return false;
		}
	}
}
