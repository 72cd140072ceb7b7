/*
 * Shows a password prompt whose title and purpose are chosen by boolean intent extras, then checks
 * what the user typed. By default the entry goes to the session manager's local login; each
 * failure updates an attempt counter message, and the retry limit leads to a permanent lockout.
 * When VALIDATE_SERVER_PASSWORD is set, the entry instead goes to the inherited device
 * registration, and the overridden hooks at the end handle its failure outcomes. The result is
 * reported to the caller as RESULT_OK or RESULT_QUICK_VIEW through the inherited finish(int).
 */
package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.synovan.walgo.domain.Profile;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.utils.ImageUtils;
import com.synovan.walgo.utils.StringUtils;

/**
 * The activity for displaying the check password dialog
 */
public class CheckPasswordActivity extends RegistrationBaseActivity {

    /**
     * Report no action was taken
     */
    public static final int RESULT_CANCELED    = 0;

    /**
     * Report password was successfully entered
     */
    public static final int RESULT_OK           = -1;

    /**
     * Report the "Quick View" button was pressed
     */
    public static final int RESULT_QUICK_VIEW   = 38402394;

    /**
     * Intent extra keys read by onCreate and checkPassword; callers should use these constants,
     * because the keys are matched by exact string.
     */
    public static final String DONT_SHOW_QUICK_VIEW         = "dontShowQuickView";
    public static final String PASSWORD_CONFIRMATION        = "passwordConfirmation";
    public static final String VALIDATE_SERVER_PASSWORD     = "validateSereverpassword";

    /*
    * ============================================================================================
    * Constants, Fields
    * ============================================================================================
    */

    private static final String LOGTAG = "CheckPasswordActivity";


    /*
    * ============================================================================================
    * Activity methods
    * ============================================================================================
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_view);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        int statusBarHeight = ImageUtils.getStatusBarHeight(this);
        Log.d(LOGTAG, "StatusBar Height= " + statusBarHeight);

        // PASSWORD_CONFIRMATION wins over VALIDATE_SERVER_PASSWORD for the title; with neither
        // set, the plain check-password message is shown.
        if (getIntent().getBooleanExtra(PASSWORD_CONFIRMATION, false)) {
            setPageTitle(R.string.dialog_password_confirmation_msg);
        } else {
            if (getIntent().getBooleanExtra(VALIDATE_SERVER_PASSWORD, false)) {
                setPageTitle(R.string.dialog_errormsg_confirm_identity);
            } else
                setPageTitle(R.string.dialog_check_password_msg);
        }

        // The quick view button is visible by default and is hidden only when the caller asks for
        // it.
        if (getIntent().getBooleanExtra(DONT_SHOW_QUICK_VIEW, false)) {
            findViewById(R.id.quick_view).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initializeBackgroundLogoAndTextColor() {
        // set background image and logo image
        super.setProfileBackgroundAndLogo();
        Profile profile = super.getWalletApplication().getProfile();

        // The title keeps its layout color unless the profile defines a text color.
        Integer textColor = profile.getTextColor();
        if (textColor != null) {
            TextView title = (TextView) findViewById(R.id.title);
            title.setTextColor(textColor);
        }
    }

    @Override
    protected void registerDialogs() {
        super.registerDialogs();
    }

    /**
     * Button click handling
     * @param v The view clicked on.
     */
    public void checkPassword (View v) {
        Log.d(LOGTAG, "<OK> button clicked");

        // Only the VALIDATE_SERVER_PASSWORD extra selects the path; PASSWORD_CONFIRMATION does not
        // change how the password is checked.
        if (!getIntent().getBooleanExtra(VALIDATE_SERVER_PASSWORD, false)) {
            login();
        } else
            validateServerPassword();
    }

    private  void login() {
        EditText pwd = (EditText) findViewById(R.id.password_field);

        // An empty field never reaches the session manager; the field only shakes, so no failed
        // attempt is counted.
        if (StringUtils.isEmpty(pwd.getText().toString())) {
            Log.d(LOGTAG, "empty password");
            pwd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else {
            // Result codes other than the three handled cases leave the screen as it is.
            switch (SessionManager.getInstance().login(pwd.getText().toString())) {
                case LOGIN_EXCEEDED_RETRY_LIMIT:
                    Log.d(LOGTAG, "exceeded retry limit");
                    super.permanentLockout();
                    break;

                case LOGIN_FAILED:
                    Log.d(LOGTAG, "Login failed");
                    pwd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                    // The field is cleared after each failure so the next attempt starts from
                    // empty input.
                    pwd.setText("");

                    int failCount = SessionManager.getInstance().getLoginFailCount();
                    String error;
                    // 6 login attempts are allowed
                    if (AppConstants.PASSWORD_RETRY_LIMIT - failCount > 3)
                        error = getString(R.string.dialog_errormsg_attempt, failCount, AppConstants.PASSWORD_RETRY_LIMIT);
                    else
                        error = getString(R.string.dialog_errormsg_attempts_left, AppConstants.PASSWORD_RETRY_LIMIT - failCount);
                    displayError(error);

                    // The forgot-password flow opens only at the failure that leaves exactly 3
                    // attempts, not on later ones.
                    if (AppConstants.PASSWORD_RETRY_LIMIT - failCount == 3) {
                        forgotPassword(null);
                    }
                    break;

                case LOGIN_OK:
                    finish(RESULT_OK);
                break;

            }
        }

    }

    /**
     * The entered text is passed as is, with no empty check, unlike login.
     */
    private  void validateServerPassword() {
        EditText pwd = (EditText) findViewById(R.id.password_field);
        super.registerDevice(pwd.getText().toString());
    }

    /**
     * Activity result handling
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the data intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void dialogFinished (ManagedActivityDialog dialog, int which) {
        super.dialogFinished(dialog, which);
    }

    /**
     * Ends with RESULT_QUICK_VIEW so the caller can tell this apart from a successful password
     * entry.
     */
    public void quickView (View v) {
        // close this view and let calling activity know it needs to render
        // in quick view
        finish(RESULT_QUICK_VIEW);
    }
    
    @Override
    public void onUnauthorized() { 
        displayError(R.string.dialog_registration_already_registered);
    }

    /**
     * An invalid phone number and a retry request get the same inherited failure handling.
     */
    @Override
    public void onInvalidPhoneNumber() {
        super.onFailed();
    }

    @Override
    public void onRetry() {
        super.onFailed();
    }

    @Override
    public void onInvalidPassword (int failedLoginAttempts) {
        super.displayInvalidPasswordError(failedLoginAttempts);
    }

}
