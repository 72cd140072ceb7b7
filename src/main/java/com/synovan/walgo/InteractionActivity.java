package com.synovan.walgo;

import android.app.Activity;
import android.graphics.Bitmap;

import com.synovan.walgo.utils.ImageUtils;

/**
 * Base of the app's screens. It reports the screen to the application while it is in the
 * foreground, so the lock-out can cover it, and passes user input to the session so the lock-out
 * is postponed.
 */
public class InteractionActivity extends Activity {

    public WalletApplication getWalletApplication() {
        return (WalletApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the application's set holds only screens in the foreground.
        getWalletApplication().addVisibleActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWalletApplication().removeVisibleActivity(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press on any screen counts as activity for the session.
        SessionManager.input();
    }

    /**
     * Returns a copy of the image with the given string drawn over it, or null for a null image.
     */
    protected Bitmap stampImage(Bitmap image, int stringResId) {
        // The string resource is resolved here, so callers pass only its id.
        return ImageUtils.overlayText(image, getString(stringResId));
    }
}
