/*
 * Runs the info-field sync for one profile, using the profile's dynamic display url, token and
 * fields, the device phone number as account, host id 0 and unencrypted image storage. The updated
 * fields are handed back to the application for that profile.
 */
package com.synovan.walgo.http;

import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.Task;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.Profile;

public class ProfileInfoSync extends InfoSyncTask {
    private Profile profile;
    public static final String TYPE_SYNC_TASK = "ProfileInfoSyncTask";

    public ProfileInfoSync(WalletApplication wwApp, Profile profile) {
        super(wwApp, TYPE_SYNC_TASK, profile.getDynamicDisplayUrl(), profile.getDdToken(), ApplicationSettings
                .getInstance().getPhoneNumber().getNumber(), 0L, profile.getInfoFields(), false);
        this.profile = profile;
    }

    @Override
    protected void infoFieldsUpdated(BaseInfoField[] displays) {
        walletApplication.updateProfileInfoFields(profile, displays);
    }

    @Override
    protected boolean compareWithTask(Task task) {
        boolean result = task instanceof ProfileInfoSync;
        if (result) {
            ProfileInfoSync profileInfoSync = (ProfileInfoSync) task;
            result = profileInfoSync.profile.getId() == this.profile.getId();
        }
        return result;
    }
}
