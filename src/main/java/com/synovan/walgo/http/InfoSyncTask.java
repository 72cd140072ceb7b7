/*
 * Synchronizes a set of info fields with a server. It posts the account, the token, the host id
 * and the comma-joined refs of the fields currently held, then applies the server's deletion list
 * and then its addition list to a working array. Additions append text fields or banner-image
 * fields whose refs are not yet present, and banner images are stored through the image DAO. When
 * either list changed something, the subclass hook receives the new array. In every case the
 * finally block removes this task from the application's task manager by id.
 */
package com.synovan.walgo.http;

import android.graphics.Bitmap;
import android.util.Log;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.SessionManager;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.ImageInfoField;
import com.synovan.walgo.domain.TextInfoField;
import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

public abstract class InfoSyncTask extends HttpTask {
    /**
     * Token sent with the request; when it is empty, doInBackground replaces it with the session's
     * last communication token.
     */
    private String ddToken;
    private String url;
    protected WalletApplication walletApplication;
    private String accountNumber;
    /**
     * Sent as the cid parameter, as decimal text.
     */
    private long hostId;
    /**
     * Working copy of the info fields. Deletions and additions replace this reference with a new
     * array, and the final array is what infoFieldsUpdated receives. A null value counts as zero
     * fields.
     */
    private BaseInfoField[] displays;
    protected static final String LOGTAG = "InfoSyncTask";
    /**
     * Passed to the image DAO when a banner image is saved.
     */
    private boolean encrypted;

    public InfoSyncTask(WalletApplication wwApp, String infoSyncType, String url, String ddToken, String accountNumber,
            long hostId, BaseInfoField[] currentDisplays, boolean encrypted) {
        super(wwApp.getHttpClient(), infoSyncType, null, null);
        this.walletApplication = wwApp;
        this.url = url;
        this.ddToken = ddToken;
        this.accountNumber = accountNumber;
        this.hostId = hostId;
        this.displays = currentDisplays;
        this.encrypted = encrypted;
    }

    protected Void doInBackground(Void... p) {
        try {
            // An empty url ends the task without a request; the finally block still removes the
            // task.
            if (StringUtils.isEmpty(url)) {
                return null;
            }
            super.setUrl(url);
            // Only whether a token is present is logged, not its value.
            Log.d(LOGTAG, "dd_token present=" + !StringUtils.isEmpty(ddToken));
            if (StringUtils.isEmpty(ddToken)) { // use the last obtained DDDCommunication token
                ddToken = StringUtils.nullToEmpty(SessionManager.getInstance().getDddCommunicationToken());
                Log.d(LOGTAG, "Using *default* dd_token");
            }
            walletApplication.getInfoFieldsDimensions();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("account", accountNumber));
            params.add(new BasicNameValuePair("token", ddToken));
            params.add(new BasicNameValuePair("cid", Long.toString(hostId)));
            // Refs of the fields held before the sync, e.g. "a,b"; the deletion and addition lists
            // are applied to this same array.
            params.add(new BasicNameValuePair("current_displays", getInfoRefs()));
            super.setParams(params);
            super.doInBackground(new Void[] {});
            Log.d(LOGTAG, "Info-sync http call completed");
            HttpResult httpResult = super.getResult();
            if (httpResult == null) {
                Log.e(LOGTAG, "httpResult = null");
                return null;
            }

            if (httpResult.isServerReturnedOk()) {
                Log.d(LOGTAG, "httpResult=OK");
                boolean updated = false;
                try {
                    JSONObject json = (JSONObject) httpResult.getPayload();
                    // Deletions go first, so a ref that appears in both lists is removed and then
                    // re-added, because the duplicate check in addInfoField sees the
                    // already-shortened list.
                    JSONArray deletionList = json.getJSONArray("deletion_list");
                    // The OR keeps updated true once any step reports a change, and both lists are
                    // always processed.
                    updated |= applyDeletionList(deletionList);
                    JSONArray additionList = json.getJSONArray("addition_list");
                    updated |= applyAdditionList(additionList);
                    if (updated) {
                        Log.d(LOGTAG, "Valid Info fields update received. Updating card and card view...");
                        infoFieldsUpdated(displays);
                    } else {
                        Log.d(LOGTAG, "info fields are up to date");
                    }
                } catch (WalletRuntimeException ex) {
                    Log.e(LOGTAG, "Failed to update card:" + ex.getMessage());
                }
            } else {
                Log.d(LOGTAG, "httpResult code=" + httpResult.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to process info fields", e);
            return null;
        } finally {
            // Runs on every exit path, including the early returns, so the task is always
            // unregistered.
            walletApplication.getTaskManagerService().removeTask(getId());
        }
        return null;
    }

    /**
     * Copies displays into a vector, adds each entry that addInfoField accepts, then writes the
     * vector back as a new array. A null list leaves displays untouched and returns false.
     */
    private boolean applyAdditionList(JSONArray additionList) {
        boolean updated = false;
        if (additionList != null) {
            Vector<BaseInfoField> v = toVector(displays);

            for (int i = 0; i < additionList.length(); i++) {
                JSONObject jsInfoField = additionList.getJSONObject(i);
                updated |= addInfoField(v, jsInfoField);
            }
            displays = toInfoFieldArray(v);
        }
        return updated;
    }

    /**
     * Returns true only when a field was appended. All four common keys are read before the
     * duplicate check, so an entry that fails to parse is caught below and skipped. Example: a
     * "text" entry with ref r1, when v already holds r1, returns false and changes nothing.
     */
    private boolean addInfoField(Vector<BaseInfoField> v, JSONObject jsInfoField) {
        try {
            String type = jsInfoField.getString("type");
            String ref = jsInfoField.getString("ref");
            String url = jsInfoField.getString("more_info_url");
            String urlTag = jsInfoField.getString("more_info_url_tag");
            if (isInfoFieldExists(v, ref)) {
                Log.d(LOGTAG, "Skip adding duplicate infoField");
                return false;
            }

            if ("text".equals(type)) {
                String value = jsInfoField.getString("primary_message");
                String description = jsInfoField.getString("secondary_message");
                v.addElement(new TextInfoField(description, value, ref, url, urlTag));
                return true;
            } else if ("banner_url".equals(type)) {
                String imageUrl = jsInfoField.getString("banner_url");
                // A null bitmap drops the entry: nothing is stored and the method falls through to
                // return false.
                Bitmap image = getImage(imageUrl);
                if (image != null) {
                    // The image is stored first so the field can carry the stored image id; the
                    // bitmap is also set on the field directly.
                    long imageId = CardManager.getInstance().getImageDao().saveImage(image, encrypted);
                    ImageInfoField imageInfoField = new ImageInfoField(ref, url, urlTag, imageId);
                    imageInfoField.setImage(image);
                    v.addElement(imageInfoField);
                    return true;
                }
            } else {
                Log.e(LOGTAG, "Unsupported info field type: " + type);
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "Could not parse an info field:" + jsInfoField);
        }
        return false;
    }

    /**
     * Linear scan comparing refs with equals. Because ref is the receiver, a field with a null ref
     * simply does not match.
     */
    private boolean isInfoFieldExists(Vector<BaseInfoField> v, String ref) {
        for (BaseInfoField infoField : v) {
            if (ref.equals(infoField.getRef())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a change for every entry in the list, whether or not a field with that ref existed.
     */
    private boolean applyDeletionList(JSONArray deletionList) {
        boolean updated = false;
        if (deletionList != null) {
            for (int i = 0; i < deletionList.length(); i++) {
                String ref = deletionList.getString(i);
                deleteInfoField(ref);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Rebuilds displays, keeping the fields whose ref differs and calling delete() on each field
     * that matches, so all fields sharing that ref are removed. An empty ref is ignored; a null
     * displays becomes an empty array.
     */
    private void deleteInfoField(String ref) {
        if (!StringUtils.isEmpty(ref)) {
            Vector<BaseInfoField> resultFields = new Vector<BaseInfoField>(16);
            for (int i = 0; i < getInfoFieldCount(); ++i) {
                if (!ref.equals(displays[i].getRef())) { //keep
                    resultFields.addElement(displays[i]);
                } else { //skip (delete)
                    displays[i].delete();
                }
            }
            displays = toInfoFieldArray(resultFields);
        }
    }

    /**
     * A null array yields an empty vector, so additions work even when no fields were held yet.
     */
    private static Vector<BaseInfoField> toVector(BaseInfoField[] infoFields) {
        Vector<BaseInfoField> v = new Vector<BaseInfoField>();
        if (infoFields != null) {
            for (int i = 0; i < infoFields.length; i++) {
                v.addElement(infoFields[i]);
            }
        }
        return v;
    }

    private static BaseInfoField[] toInfoFieldArray(Vector<BaseInfoField> v) {
        BaseInfoField[] infoFields = new BaseInfoField[v.size()];
        for (int i = 0; i < v.size(); i++) {
            infoFields[i] = v.elementAt(i);
        }
        return infoFields;
    }

    /**
     * Joins refs with commas and no spaces, e.g. refs a, b and c give "a,b,c"; zero fields give an
     * empty string.
     */
    private String getInfoRefs() {
        StringBuilder sb = new StringBuilder();
        int size = getInfoFieldCount();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(displays[i].getRef());
        }
        return sb.toString();
    }

    private int getInfoFieldCount() {
        return displays == null ? 0 : displays.length;
    }

    /**
     * Called only when the deletion or addition list changed something, with the resulting array.
     */
    protected abstract void infoFieldsUpdated(BaseInfoField[] displays);
}
