/*
 * Runs one background sync with the host. It first checks the login and registration state and any
 * pending demographic or registration page, then builds the request parameters and posts them to
 * the phone's sync URL. The response is applied to local cards, settings and a newly downloaded
 * profile. doInBackground drives these steps in order: prepareSync captures the pending cards that
 * processOkResult later reuses, and processOkResult fills syncResult, profile and the security
 * question fields that processProfile and onPostExecute read afterwards. The finally block removes
 * the task from the task manager and broadcasts completion with whatever syncResult holds by then.
 */
package com.synovan.walgo.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.synovan.walgo.AppConstants;
import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.CardManager;
import com.synovan.walgo.Config;
import com.synovan.walgo.SessionManager;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.WalletMain;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.Profile;
import com.synovan.walgo.domain.WebLink;
import com.synovan.walgo.utils.CMTHostUtils;
import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.utils.SyncResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class SyncTask extends HttpTask {
    public static final String TYPE_SYNC_TASK = "SyncTask";
    private static final String LOGTAG = TYPE_SYNC_TASK;
    /**
     * Starts as an empty result so the completion broadcast has a value even when the sync stops
     * early or fails; processOkResult replaces it with the parsed host response.
     */
    SyncResult syncResult = new SyncResult();

    private WalletApplication walletApplication;
    /**
     * Set in prepareSync and reported to the host there; processOkResult reuses this same list
     * after an OK response, so prepareSync must run before processResult.
     */
    private List<Card> pendingCards;
    private Profile profile;
    /**
     * These three fields are filled only from the security_questions object of an OK response;
     * onPostExecute uses them to decide whether to open the security question setup.
     */
    private JSONArray securityQuestions;
    private JSONArray securityAnswers;
    private int minAnswerCount;

    public SyncTask(WalletApplication walletApplication) {
        // The sync URL is built once at construction from the current phone number;
        // downloadPhotoItemImage later points this same task at the photo item URL.
        super(walletApplication.getHttpClient(), TYPE_SYNC_TASK, getSyncUrl(), null);
        this.walletApplication = walletApplication;
    }

    private static String getSyncUrl() {
        return Config.instance().getHostUrl() + "/phones/" +
                ApplicationSettings.getInstance().getPhoneNumber().getNumber() +
                "/sync/";
    }

    private static String getPhotoItemImageUrl() {
        return Config.instance().getHostUrl() + "/phones/" +
                ApplicationSettings.getInstance().getPhoneNumber().getNumber() +
                "/photo_item_view/";
    }

    /**
     * Sync flow.
     * 1. if user not logged in return
     * 2. if user not registered return
     * 3. if demographic url present and not invoked, open it and return
     * 4. if registration url present and not invoked, open it and return
     * 5. prepare sync, run http, process result and profile
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Every return inside this try still passes through finally, so even a skipped sync
        // removes the task and broadcasts completion with the initial empty result.
        try {
            if (!SessionManager.getInstance().isLoggedIn()) {
                return null;
            }

            if (!ApplicationSettings.getInstance().isRegistered()) {
                Log.d(LOGTAG, "The device is not registered. Discarding syncCards request");
                return null;
            }

            String demographicUrl = SessionManager.getInstance().getDemographicProfileUrl();
            // A demographic profile page blocks syncing: while a URL is set and not marked
            // invoked, each run returns here, and the started flag keeps later runs from opening
            // the page again.
            if (demographicUrl != null && demographicUrl.length() > 0 && !SessionManager.getInstance().isDemographicProfileUrlInvoked()) {
                if (!SessionManager.getInstance().isDemographicUrlInvokeStarted()) {
                    SessionManager.getInstance().setDemographicUrlInvokeStarted(true);
                    WalletMain.getMainActivity().openUrl(demographicUrl, false, true);
                }
                return null;
            }

            if (!ApplicationSettings.getInstance().isNoSecurityAnswers()) {
                String registrationUrl = ApplicationSettings.getInstance().getRegistrationUrl();
                if (registrationUrl != null && registrationUrl.length() > 0 && !ApplicationSettings.getInstance().isRegistrationUrlInvoked()) {
                    Log.d(LOGTAG, "The device needs to invoke a registration url. Discarding syncCards request");

                    if (!SessionManager.getInstance().isRegistrationUrlInvokeStarted()) {
                        SessionManager.getInstance().setRegistrationUrlInvokeStarted(true);
                        WalletMain.getMainActivity().openUrl(registrationUrl, true);
                    }

                    return null;
                }
            }

            // Past the checks the request is really sent, so listeners are told here that the sync
            // started.
            walletApplication.broadcastSyncStarted();

            prepareSync();

            Log.d(LOGTAG, "prepare sync completed. run http");

            // prepareSync must run first because it sets the parameters that this request sends.
            super.invokeHttpRetryIfTokenFailed(walletApplication);

            Log.d(LOGTAG, "http completed. process result");

            processResult();

            Log.d(LOGTAG, "process cards completed");

            // profile is set only by processOkResult, and processProfile sets it back to null when
            // an image fails, so in both of those cases updateProfile is skipped.
            processProfile();
            if (profile != null) {
                walletApplication.updateProfile(profile);
            }

            Log.d(LOGTAG, "process sync and profile completed");
        } catch (Exception e) {
            Log.e(LOGTAG, "Sync failed with exception", e);

            // A failure anywhere, including after processOkResult parsed the profile, discards the
            // partly built profile so it is never applied.
            deleteProfile();
        } finally {
            walletApplication.getTaskManagerService().removeTask(getId());

            walletApplication.broadcastSyncCompleted(syncResult);
        }

        return null;
    }

    /**
     * Downloads and stores the background, logo, web link and more-tab link images of a new
     * profile, recording each saved image id on the profile. The first image that cannot be
     * fetched or saved throws, and that deletes the whole profile rather than applying it with
     * missing images. The updating-menu screen is hidden in every case where a profile was
     * received.
     */
    private void processProfile() {
        Log.d(LOGTAG, "Processing profile");

        if (profile == null) {
            Log.d(LOGTAG, "no profile recieved");
        } else {
            Log.d(LOGTAG, "new profile recieved");

            try {
                if (StringUtils.hasLength(profile.getBackgroundImageUrl())) {
                    long backgroundImageId = downloadAndSaveImage(profile.getBackgroundImageUrl());
                    // downloadAndSaveImage returns -1 when no bitmap could be fetched, so any
                    // negative id is treated as a failure.
                    if (backgroundImageId < 0) {
                        throw new Exception("Failed to download/save profile background image=" + profile.getBackgroundImageUrl());
                    }
                    profile.setBackgroundImageId(backgroundImageId);
                }

                if (StringUtils.hasLength(profile.getUrlLogo())) {
                    long logoImageId = downloadAndSaveImage(profile.getUrlLogo());
                    if (logoImageId < 0) {
                        throw new Exception("Failed to download/save profile logo image=" + profile.getUrlLogo());
                    }
                    profile.setLogoImageId(logoImageId);
                }

                if (profile.getWebLinkCount() > 0) {
                    downloadImages(profile.getWebLinks());
                }

                if (profile.getMoreTabLinkCount() > 0) {
                    downloadImages(profile.getMoreTabLinks());
                }
            } catch (Exception e) {
                Log.e(LOGTAG, "Failed to process profile", e);

                deleteProfile();
            } finally {
                WalletMain.getMainActivity().hideUpdatingMenuScreen();
            }
        }
    }

    /**
     * Photo items come from the parsed sync response; each one is downloaded and added as a photo
     * card in response order.
     */
    private void processPhotoItems() {
        Log.d(LOGTAG, "process photo items");
        if (syncResult.photoItems != null) {
            Log.e(LOGTAG, "process photo items not empty");
            for (int i = 0; i < syncResult.photoItems.length(); i++) {
                processPhotoItem(syncResult.photoItems.getJSONObject(i));
            }
        }
    }

    private void processPhotoItem(JSONObject photoItem) {
        // A missing id falls back to 0, and a missing back_view_present flag counts as true, so
        // the back view is requested unless the host says it is absent.
        long id = photoItem.getLongOpt("id", 0);
        boolean hasBackImage = photoItem.getBooleanOpt("back_view_present", true);
        JSONObject photoItemData = photoItem.getJSONObject("item_data");
        // Items without item_data are skipped and are not counted as accepted.
        if (photoItemData != null) {
            String name = photoItemData.getString("name");
            String category = photoItemData.getString("category");
            String text = photoItemData.getString("notes");

            Log.d(LOGTAG, "process photo item. id=" + id);

            Bitmap frontImage = downloadPhotoItemImage(id, true);
            if (frontImage != null) {
                // The logged b value estimates the decoded size at four bytes per pixel; for
                // example, 100 by 200 pixels gives 80000.
                Log.d(LOGTAG, "fron image height=" + frontImage.getHeight() + " width=" + frontImage.getWidth() + " b=" + (frontImage.getHeight() * frontImage.getWidth() * 4));
            }

            Bitmap backImage = null;
            if (hasBackImage) {
                backImage = downloadPhotoItemImage(id, false);
                if (backImage != null) {
                    Log.d(LOGTAG, "back image height=" + backImage.getHeight() + " width=" + backImage.getWidth() + " b=" + (backImage.getHeight() * backImage.getWidth() * 4));
                }
            }

            // Either image may be null when its download failed; the card is still added and
            // counted.
            CardManager.getInstance().addPhotoCard(id, name, category, text, frontImage, backImage);

            syncResult.nAcceptedArtifacts += 1;
        }
    }

    /**
     * Reuses this task's own HTTP state: it replaces the parameters and URL set by prepareSync and
     * overwrites the stored result, which is why processOkResult handles photo items only after it
     * has read the sync payload. Returns the decoded bitmap, or null on a missing result, a non-OK
     * response or an exception.
     */
    private Bitmap downloadPhotoItemImage(long id, boolean front) {
        Log.d(LOGTAG, "downloadPhotoItemImagel id=" + id + " front=" + front);
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String token = SessionManager.getInstance().getCommunicationToken();
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("id", Long.toString(id)));
            params.add(new BasicNameValuePair("view", front ? "front" : "back"));

            setParams(params);
            setUrl(getPhotoItemImageUrl());
            invokeHttp();

            HttpResult httpResult = getResult();
            if (httpResult != null && httpResult.isServerReturnedOk()) {
                byte[] payload = (byte[]) httpResult.getPayload();
                Log.d(LOGTAG, "getImage success. size=" + payload.length);

                // decodeByteArray returns null when the bytes do not decode to an image, so a null
                // can also come back after an OK response.
                return BitmapFactory.decodeByteArray(payload, 0, payload.length);
            } else {
                if (httpResult == null) {
                    Log.d(LOGTAG, "getImage httpResult==null. imageUrl=");
                } else {
                    Log.e(LOGTAG, "getImage. httpResult code=" + httpResult.getResponseCode());
                }
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "Could not get image for id=" + id, e);
        }
        return null;
    }

    /**
     * Walks the link tree depth first, saving each link's image and banner and storing their ids
     * on the link before recursing into its children. The first failed download throws and ends
     * the walk, so later links keep no image ids.
     */
    private void downloadImages(WebLink[] webLinks) throws Exception {
        for (int i = 0; i < webLinks.length; i++) {
            final WebLink webLink = webLinks[i];
            if (StringUtils.hasLength(webLink.getUrlImage())) {
                long webLinkImageId = downloadAndSaveImage(webLink.getUrlImage());
                if (webLinkImageId < 0) {
                    throw new Exception("Failed to download/save image=" + webLink.getUrlImage());
                }
                webLink.setImageId(webLinkImageId);
            }

            if (StringUtils.hasLength(webLink.getBannerUrl())) {
                long webLinkBannerImageId = downloadAndSaveImage(webLink.getBannerUrl());
                if (webLinkBannerImageId < 0) {
                    throw new Exception("Failed to download/save image=" + webLink.getBannerUrl());
                }
                webLink.setBannerImageId(webLinkBannerImageId);
            }

            if (webLink.isHavingChildren()) {
                downloadImages(webLink.getChildren());
            }
        }
    }

    /**
     * Returns -1 when getImage yields no bitmap; otherwise it returns the id that the image DAO
     * assigns to the saved image.
     */
    private long downloadAndSaveImage(String imageUrl) {
        Bitmap image = super.getImage(imageUrl);
        if (image == null)
            return -1;

        return CardManager.getInstance().getImageDao().saveImage(image, false);
    }

    /**
     * Deletes the stored profile and clears the field so later steps see no profile; the null
     * check lets it be called more than once.
     */
    private void deleteProfile() {
        if (profile != null) {
            profile.delete();
            profile = null;
        }
    }

    /**
     * Only issued cards, rewards and notifications still waiting for acceptance are cast to
     * IssuedCard and have their link images fetched. A failure ends the loop for the remaining
     * cards but is only logged, so processOkResult still goes on to update the pending cards.
     */
    private void downloadCardWebLinkImages(List<Card> cards) {
        try {
            for (Card card : cards) {
                if (card.getType() == BaseCard.TYPE_ISSUED_CARD ||
                        card.getType() == BaseCard.TYPE_REWARD ||
                        card.getType() == BaseCard.TYPE_NOTIFICATION) {
                    if (card.getState() == BaseCard.STATE_PENDING_ACCEPT) {
                        IssuedCard ic = (IssuedCard) card;
                        WebLink[] webLinks = ic.getWebLinks();
                        if (webLinks != null && webLinks.length > 0) {
                            downloadImages(webLinks);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "downloadCardWebLinkImages failed with exception", e);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The stored flag is true exactly when the host sent at least one security question; with
        // no question array, or an empty one, it becomes false, so the next doInBackground checks
        // the registration URL again.
        boolean noSecurityAnswers = securityQuestions != null && securityQuestions.length() > 0;
        ApplicationSettings.getInstance().setNoSecurityAnswers(noSecurityAnswers);

        Log.d(LOGTAG, "nNewArtifacts=" + syncResult);

        // The sync that WalletMain.finish() starts ends with no main activity: it opens nothing.
        if (WalletMain.getMainActivity() == null) {
            return;
        }

        // New artifacts take priority: the incoming screen opens, and security question setup
        // waits for a later sync.
        if (syncResult.nNewArtifacts > 0) {
            WalletMain.getMainActivity().openIncoming();
        } else if (noSecurityAnswers) {
            WalletMain.getMainActivity().openSecurityQuestionsSetup(securityQuestions, securityAnswers, minAnswerCount, true);
        }
    }

    /**
     * Maps the sync response to an action. OK applies the payload. 401 either asks the user to
     * call support or resyncs the token, depending on error_code. 422 applies the host response
     * and, for demographic or external registration errors, opens the page the host now requires.
     * A 422 without a body, and any other status, changes nothing. Nothing at all is done if the
     * user is no longer logged in when the request returns.
     */
    private void processResult() {
        if (SessionManager.getInstance().isLoggedIn()) {
            HttpResult httpResult = getResult();
            Log.d(LOGTAG, "httpResult = " + httpResult);
            if (httpResult != null) {
                if (httpResult.isServerReturnedOk()) {
                    processOkResult(httpResult);
                } else if (httpResult.getResponseCode() == HttpStatus.SC_UNAUTHORIZED) {
                    JSONObject result = (JSONObject) httpResult.getPayload();
                    if (result != null && "call_support".equals(result.getString("error_code"))) {
                        onCallSupport();
                    } else {
                        handleTokenError();
                    }
                } else if (httpResult.getResponseCode() == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
                    JSONObject result = (JSONObject) httpResult.getPayload();
                    if (result != null) {
                        if ("unprocessable_entity".equals(result.getString("error_code"))) {
                            CMTHostUtils.doProcessHostSyncResponse(result);
                        } else if ("demographic_profile_required".equals(result.getString("error_code"))) {
                            CMTHostUtils.doProcessHostSyncResponse(result);
                            String demographicUrl = SessionManager.getInstance().getDemographicProfileUrl();
                            if (demographicUrl != null && demographicUrl.length() > 0) {
                                // Marking the page as not invoked but started makes the following
                                // syncs return early in doInBackground without opening the page a
                                // second time.
                                SessionManager.getInstance().setDemographicProfileUrlInvoked(false);
                                SessionManager.getInstance().setDemographicUrlInvokeStarted(true);
                                WalletMain.getMainActivity().openUrl(demographicUrl, false, true);
                            }
                        } else if ("external_registration_required".equals(result.getString("error_code"))) {
                            CMTHostUtils.doProcessHostSyncResponse(result);
                            // The flag is cleared before the URL is read, so later syncs stop at
                            // the registration check in doInBackground until the page is marked
                            // invoked.
                            ApplicationSettings.getInstance().setRegistrationUrlInvoked(false);
                            String registrationUrl = ApplicationSettings.getInstance().getRegistrationUrl();
                            if (registrationUrl != null && registrationUrl.length() > 0) {
                                SessionManager.getInstance().setRegistrationUrlInvokeStarted(true);
                                WalletMain.getMainActivity().openUrl(registrationUrl, true);
                            }
                        } else {
                            syncFailed();
                        }
                    }
                }
            } else {
                Log.d(LOGTAG, "Sync Failed. httpResult = null");
                syncFailed();
            }
        }
    }

    public void handleTokenError() {
        WalletMain main = WalletMain.getMainActivity();
        if (main != null) {
            main.tokenResync();
        }
    }

    public void onCallSupport() {
        WalletMain main = WalletMain.getMainActivity();
        if (main != null) {
            main.callSupport();
        }
    }

    /**
     * Order matters here. Pending card images and statuses are handled first, using the list that
     * prepareSync captured. The payload then updates cards, the sync date and stats. After that
     * the profile, trusted domains and security questions are read. Photo items come last because
     * their downloads overwrite this task's request and result.
     */
    private void processOkResult(HttpResult httpResult) {
        // Download Issued Card embedded images
        downloadCardWebLinkImages(pendingCards);

        // Update Pending Cards status
        CMTHostUtils.processPendingCards(pendingCards);

        Log.d(LOGTAG, "Pending cards have been processed");

        long syncStart = System.currentTimeMillis();

        final JSONObject payload = (JSONObject) httpResult.getPayload();

        // Replaces the initial empty result; its counts are what onPostExecute and the completion
        // broadcast see.
        syncResult = CMTHostUtils.doProcessHostSyncResponse(payload);

        ApplicationSettings.getInstance().setLastSyncInDate(new Date());

        // Old stats are removed only after an OK response, since prepareSync sent all stored stats
        // with this request.
        walletApplication.getWalletStats().deleteStatsBeforeToday();

        Log.d(LOGTAG, "processHostSyncResponse() completed in " + (System.currentTimeMillis() - syncStart) + " ms.");

        profile = CMTHostUtils.parseProfile(payload);

        ApplicationSettings.getInstance().setTrustedDomainList(payload.getString("trusted_domain_list"));

        JSONObject securityQuestions = payload.getJSONObject("security_questions");
        // When the object is absent the fields stay null, and onPostExecute then stores false;
        // min_answer_count defaults to 0.
        if (securityQuestions != null) {
            this.minAnswerCount = securityQuestions.getIntOpt("min_answer_count", 0);
            this.securityQuestions = securityQuestions.getJSONArray("questions");
            this.securityAnswers = securityQuestions.getJSONArray("answers");
        }

        processPhotoItems();
    }

    private void syncFailed() {
        Log.d(LOGTAG, "Sync Failed");
    }

    /**
     * Builds the parameter list for the sync request from the session token, the app profile id,
     * the locale, the push registration id, the stats and the ids of each kind of in-wallet item,
     * then sets it on the task. It also captures pendingCards, which processOkResult needs later.
     */
    private void prepareSync() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String token = SessionManager.getInstance().getCommunicationToken();
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("version", "2.0"));
        // A profile without an id is sent as 0.
        params.add(new BasicNameValuePair("wallet_profile_ref", walletApplication.getProfile().getId() == null ? "0" : walletApplication.getProfile().getId()));

        Locale locale = java.util.Locale.getDefault();
        Log.d("LOGTAG", "locale=" + locale);
        params.add(new BasicNameValuePair("locale", locale.toString()));

        String pushId = C2DMessaging.getRegistrationId(walletApplication);

        // A push id prefixed with bb- is sent without those three characters, for example bb-abc
        // becomes abc; a null id is passed through as is.
        if (pushId != null && pushId.startsWith("bb-")) {
            pushId = pushId.substring(3);
        }
        Log.d(LOGTAG, "pushId=" + pushId);
        params.add(new BasicNameValuePair("push_id", pushId));

        String allStats = walletApplication.getWalletStats().getAllStats();
        if (StringUtils.hasLength(allStats)) {
            params.add(new BasicNameValuePair("stats", allStats));
        }

        CardManager cardMgr = CardManager.getInstance();

        pendingCards = cardMgr.getPendingCards();

        CMTHostUtils.appendRevisedArtifacts(pendingCards, params);

        //  If we already have incoming cards, dont request for more
        int maxCards2Request = cardMgr.getIncomingCards().isEmpty() ?
                AppConstants.SYNC_MAX_ADDITIONS : 0;

        params.add(new BasicNameValuePair("max_additions", Integer.toString(maxCards2Request)));
        params.add(new BasicNameValuePair("wallet_ver", walletApplication.getAppVersion()));

        // Add InWallet items

        long[] mcIds = cardMgr.doGetInWalletMockCardIds();
        long[] icIds = cardMgr.doGetInWalletIssuedCardIds();
        long[] alertIds = cardMgr.getInWalletAlertIds();
        long[] rewardIds = cardMgr.doGetInWalletRewardIds();
        long[] notificationIds = cardMgr.doGetInWalletNotificationIds();
        long[] autoDiscardRewardsIds = cardMgr.getAutoDiscardRewardsIds();
        long[] photoItemIds = cardMgr.doGetInWalletPhotoItemIds();

        CMTHostUtils.appendInWalletIds(mcIds, icIds, alertIds, rewardIds, notificationIds, photoItemIds, params);
        CMTHostUtils.appendAutoDiscardIds(autoDiscardRewardsIds, params);

        // Image dimension

        CMTHostUtils.addCardDimensionsParams(params, walletApplication);

        super.setParams(params);
    }
}
