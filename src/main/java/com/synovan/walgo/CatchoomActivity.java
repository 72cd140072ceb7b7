package com.synovan.walgo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericYesNoDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;
import com.synovan.walgo.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Image search: takes a picture, sends it to the image-recognition service for the collection
 * given by TOKEN and returns the URL of the best match as "matchedUrl". A best match scoring below
 * MINSCORE is returned only when the user accepts it.
 */
public class CatchoomActivity extends ManagedDialogsActivity {

    private static final String LOGTAG = "CatchoomActivity";

    public static final String TOKEN_KEY = "TOKEN";
    public static final String MINSCORE_KEY = "MINSCORE";
    public static final String MATCHED_URL_KEY = "matchedUrl";

    /**
     * The best match's URL while the user decides whether a score below the minimum will do.
     */
    private String belowThresholdUrl;

    @Override
    protected void registerDialogs() {
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_RETAKE_CATCHOOM_PHOTO,
                R.string.catchoom_title, R.string.catchoom_retake_msg));
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_ACCEPT_BELOW_THRESHOLD_CATCHOOM_PHOTO,
                R.string.catchoom_title, R.string.catchoom_below_threshold_msg));
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_NO_CATCHOOM_ACTION,
                R.string.catchoom_title, R.string.catchoom_no_match_msg));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catchoom_view);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // On recreation the stored picture is shown again instead of taking a new one.
        if (savedInstanceState == null) {
            takePicture();
        } else {
            belowThresholdUrl = savedInstanceState.getString("belowThresholdUrl");
            showPicture();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("belowThresholdUrl", belowThresholdUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // The picture is released only when the screen leaves for good. On recreation
            // showPicture reads it back.
            getWalletApplication().setSearchPicture(null);
        }
    }

    private void takePicture() {
        // Cleared first, so an earlier picture is never shown or searched in place of the new one.
        getWalletApplication().setSearchPicture(null);
        startActivityForResult(new Intent(this, CameraActivity.class), AppConstants.ACTIVITY_ID_TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);

        if (requestCode == AppConstants.ACTIVITY_ID_TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                WalletApplication app = getWalletApplication();
                // The camera hands the picture over in the first holder; the second keeps it while
                // it is searched, also across recreation of this screen.
                app.setSearchPicture(app.getTmpBitmap());
                // The handover holder is emptied, so only the search holder keeps the bitmap.
                app.setTmpBitmap(null);
                showPicture();
                search(app.getSearchPicture());
            } else {
                finish(RESULT_CANCELED);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showPicture() {
        ((ImageView) findViewById(R.id.picture)).setImageBitmap(getWalletApplication().getSearchPicture());
    }

    private void setSearching(boolean searching) {
        int visibility = searching ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.searchProgress).setVisibility(visibility);
        findViewById(R.id.searchMessage).setVisibility(visibility);
    }

    /**
     * Posts the picture as JPEG bytes to the service and hands its results, or null when the
     * search failed, to searchCompleted on the UI thread.
     */
    private void search(final Bitmap picture) {
        setSearching(true);

        final String url = Config.instance().getCatchoomUrl() + "?token="
                + URLEncoder.encode(getIntent().getStringExtra(TOKEN_KEY));
        // The URL and client are read on the UI thread before the worker starts. The worker only
        // uses them.
        final HttpClient httpClient = getWalletApplication().getHttpClient();

        new Thread() {
            @Override
            public void run() {
                JSONArray results = null;
                try {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    // JPEG quality 80 on the 0 to 100 scale.
                    picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);

                    HttpPost post = new HttpPost(url);
                    ByteArrayEntity entity = new ByteArrayEntity(jpeg.toByteArray());
                    entity.setContentType("image/jpeg");
                    post.setEntity(entity);

                    HttpResponse response = httpClient.execute(post);
                    // Reading the body also releases the connection to the shared client.
                    String body = EntityUtils.toString(response.getEntity());
                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_OK) {
                        // The response must be an object with a "results" array. A malformed body
                        // throws and leaves results null.
                        results = new JSONObject(body).getJSONArray("results");
                    } else {
                        Log.e(LOGTAG, "image search failed, status=" + status);
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "image search failed", e);
                }

                final JSONArray searchResults = results;
                runOnUiThread(new Runnable() {
                    public void run() {
                        searchCompleted(searchResults);
                    }
                });
            }
        }.start();
    }

    private void searchCompleted(JSONArray results) {
        setSearching(false);

        // Any search failure shows an error and cancels. No retake is offered.
        if (results == null) {
            showErrorToast(R.string.communication_error);
            finish(RESULT_CANCELED);
            return;
        }

        String bestUrl = null;
        // The bestUrl null check accepts the first result with a URL whatever its score. Results
        // without a URL are skipped, and ties keep the earlier one. With scores 0.4, 0.7 (no URL)
        // and 0.6, the 0.6 result wins.
        double bestScore = 0;
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            String url = result.getString("url");
            // The score arrives as a string.
            double score = Double.parseDouble(result.getString("score"));
            if (StringUtils.hasLength(url) && (bestUrl == null || score > bestScore)) {
                bestUrl = url;
                bestScore = score;
            }
        }
        Log.d(LOGTAG, "best match score=" + bestScore + " url=" + bestUrl);

        // An empty result array, or results that all lack a URL, count as no match.
        if (bestUrl == null) {
            showDialog(Dialogs.DIALOG_ID_NO_CATCHOOM_ACTION);
        } else if (bestScore >= getMinScore()) {
            matched(bestUrl);
        } else {
            belowThresholdUrl = bestUrl;
            showDialog(Dialogs.DIALOG_ID_ACCEPT_BELOW_THRESHOLD_CATCHOOM_PHOTO);
        }
    }

    /**
     * Without MINSCORE every match is accepted.
     */
    private double getMinScore() {
        String minScore = getIntent().getStringExtra(MINSCORE_KEY);
        // MINSCORE is passed as a string extra.
        return minScore == null ? 0 : Double.parseDouble(minScore);
    }

    private void matched(String url) {
        Intent data = new Intent();
        data.putExtra(MATCHED_URL_KEY, url);
        finish(RESULT_OK, data);
    }

    @Override
    public void dialogFinished(ManagedActivityDialog dialog, int button) {
        switch (dialog.getDialogId()) {
        // Declining a weak match offers a retake rather than cancelling at once.
        case Dialogs.DIALOG_ID_ACCEPT_BELOW_THRESHOLD_CATCHOOM_PHOTO:
            if (button == DialogInterface.BUTTON_POSITIVE) {
                matched(belowThresholdUrl);
            } else {
                showDialog(Dialogs.DIALOG_ID_RETAKE_CATCHOOM_PHOTO);
            }
            break;
        case Dialogs.DIALOG_ID_RETAKE_CATCHOOM_PHOTO:
        // For both dialogs, yes takes a new picture and no cancels.
        case Dialogs.DIALOG_ID_NO_CATCHOOM_ACTION:
            if (button == DialogInterface.BUTTON_POSITIVE) {
                takePicture();
            } else {
                finish(RESULT_CANCELED);
            }
            break;
        default:
            super.dialogFinished(dialog, button);
            break;
        }
    }
}
