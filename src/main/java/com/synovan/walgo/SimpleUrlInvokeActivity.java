package com.synovan.walgo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synovan.walgo.utils.StringUtils;

/**
 * Opens a URL in the embedded browser. When the browser returns, a registration or demographic
 * page counts as invoked, which opens the sync gates that waited for it, and a sync is started.
 */
public class SimpleUrlInvokeActivity extends TaskActivity {

    private static final String LOGTAG = "SimpleUrlInvokeActivity";

    public static final String URL_KEY = "URL";
    public static final String FOR_REGISTRATION_KEY = "FOR_REGISTRATION";
    public static final String FOR_DEMOGRAPHIC_KEY = "FOR_DEMOGRAPHIC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the browser is already open and reports to this instance.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra(URL_KEY);
            if (StringUtils.isEmpty(url)) {
                Log.e(LOGTAG, "no URL to open");
                // Clears the started flags without marking anything invoked, so the next sync
                // offers the page again, then finishes.
                urlInvoked(false);
            } else {
                // Fills in the phone number, the token for trusted hosts and the location.
                processUrl(url, null);
            }
        }
    }

    @Override
    protected void urlProcessed(String url, String originalUrl, String title, boolean forceExternalBrowser) {
        Log.d(LOGTAG, "opening url=" + url);

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        intent.putExtra(WebActivity.EXTRA_TITLE, title);
        startActivityForResult(intent, AppConstants.ACTIVITY_ID_WEB);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);

        if (requestCode == AppConstants.ACTIVITY_ID_WEB) {
            // Any result code counts, because leaving the browser by Back is the usual way to
            // close the page.
            urlInvoked(true);
        } else if (requestCode == AppConstants.ACTIVITY_ID_GPS && resultCode != RESULT_OK) {
            // Without a location the page was not shown.
            urlInvoked(false);
        } else {
            // A successful location lookup goes through the base class to urlProcessed, which
            // opens the browser.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A shown page counts as invoked however the browser was closed. The started flags only kept
     * repeated syncs from opening the page again while it was showing; a page that was not shown
     * is offered again by the next sync.
     */
    private void urlInvoked(boolean shown) {
        if (getIntent().getBooleanExtra(FOR_REGISTRATION_KEY, false)) {
            if (shown) {
                ApplicationSettings.getInstance().setRegistrationUrlInvoked(true);
            }
            SessionManager.getInstance().setRegistrationUrlInvokeStarted(false);
        }
        if (getIntent().getBooleanExtra(FOR_DEMOGRAPHIC_KEY, false)) {
            if (shown) {
                SessionManager.getInstance().setDemographicProfileUrlInvoked(true);
            }
            SessionManager.getInstance().setDemographicUrlInvokeStarted(false);
        }

        if (shown) {
            // Only a shown page changes the gates, so only then is a new sync worth starting.
            getWalletApplication().sync();
        }
        // Finishes on every path, including the failure paths.
        finish();
    }
}
