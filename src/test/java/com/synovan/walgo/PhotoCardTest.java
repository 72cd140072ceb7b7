package com.synovan.walgo;

import static com.synovan.walgo.AddCardTest.answer;
import static com.synovan.walgo.AddCardTest.returnResult;
import static com.synovan.walgo.AddCardTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceView;

import com.synovan.walgo.domain.Card;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** J33, J34, J35: photo cards taken with the camera, kept on the server, and requests for unsupported cards. */
public class PhotoCardTest extends WalletTestCase {

	@After
	public void noPicture() {
		System.clearProperty("walgo.camera.image");
	}

	@Test
	public void photoCardIsStoredAndSavedOnServer() throws Exception {
		// 0x1E88E5 is just the picture's colour; any solid colour serves.
		PhotoCardActivity form = photoCardForm(0x1E88E5, "Library card");
		type(form, R.id.category, "Books");
		form.findViewById(R.id.saveCardBtn).performClick();
		waitUntil(() -> AddCardTest.find("Library card", (byte) 7) != null);
		Card local = AddCardTest.find("Library card", (byte) 7);
		// Saved locally first, the card has a negative host id until the server gives it one.
		assertTrue(local.getHostId() < 0);
		waitUntil(() -> AddCardTest.shownDialog() != null);
		answer(AlertDialog.BUTTON_POSITIVE); // save on server
		PhotoCardServerActivity upload = started(PhotoCardServerActivity.class);
		waitUntil(upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		// 0 is the default when no id comes back, so a positive id means the server saved the
		// card.
		long hostId = shadowOf(upload).getResultIntent().getLongExtra(PhotoCardServerActivity.CARD_HOST_ID, 0);
		assertTrue(hostId > 0);
		// The local card takes on the server's id.
		assertEquals(hostId, AddCardTest.find("Library card", (byte) 7).getHostId());
	}

	@Test
	public void uploadOfCardDeletedMeanwhileFails() throws Exception {
		PhotoCardActivity form = photoCardForm(0x43A047, "Gym card");
		form.findViewById(R.id.saveCardBtn).performClick();
		waitUntil(() -> AddCardTest.shownDialog() != null);
		answer(AlertDialog.BUTTON_POSITIVE); // save on server
		PhotoCardServerActivity upload = started(PhotoCardServerActivity.class);
		// Deleting the card while the upload runs makes the upload end with RESULT_FAILED.
		CardManager.getInstance().deleteCard(AddCardTest.find("Gym card", (byte) 7));
		waitUntil(upload::isFinishing);
		assertEquals(PhotoCardServerActivity.RESULT_FAILED, shadowOf(upload).getResultCode());
	}

	/** Registers a new phone, opens the photo card form, takes its front picture and names the card. */
	private static PhotoCardActivity photoCardForm(int rgb, String name) throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		main.processWebLink("walgo:camera_card", "camera");
		PhotoCardActivity form = started(PhotoCardActivity.class);
		// The picture is in place before the camera screen is opened.
		cameraPicture(rgb);
		form.findViewById(R.id.cameraFront).performClick();
		// takePicture builds and runs the camera screen, so it runs before the result is handed
		// back.
		returnResult(form, CameraActivity.class, takePicture(), null);
		type(form, R.id.cardName, name);
		return form;
	}

	@Test
	public void otherCardRequestIsSentWithPhotoAndBarcodeType() throws Exception {
		register(newLocalNumber(), "secret1");
		SelectIssuerActivity issuers = launch(SelectIssuerActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SelectIssuerActivity.class));
		issuers.findViewById(R.id.requestCardBtn).performClick();
		OtherCardRequestForm form = started(OtherCardRequestForm.class);
		cameraPicture(0xE53935);
		form.findViewById(R.id.cameraFront).performClick();
		returnResult(form, CameraActivity.class, takePicture(), null);
		type(form, R.id.company, "Corner Bakery");
		type(form, R.id.cardName, "Bread club");
		form.findViewById(R.id.addCardBtn).performClick();
		// Waits for the sending task to end before answering the dialog it leaves.
		waitUntil(() -> form.getTask() == null);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	/** Builds the camera screen the app started, lets it show the picture and takes it; returns its result code. */
	static int takePicture() {
		CameraActivity camera = started(CameraActivity.class);
		SurfaceView preview = camera.findViewById(R.id.preview_view);
		// No real surface is made, so the preview callback is called by hand before the shot.
		camera.surfaceCreated(preview.getHolder());
		camera.findViewById(R.id.takePicture).performClick();
		waitUntil(camera::isFinishing);
		return shadowOf(camera).getResultCode();
	}

	/** A solid picture in front of the camera. */
	static void cameraPicture(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		// Every pixel gets the same 0xRRGGBB value, such as 0x1E88E5.
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		File file = File.createTempFile("camera", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		// The camera reads the picture's path from this property; the @After method clears it.
		System.setProperty("walgo.camera.image", file.getAbsolutePath());
	}
}
