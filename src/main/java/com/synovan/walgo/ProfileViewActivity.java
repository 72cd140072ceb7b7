/*
 * Displays the user's profile background, logo, info fields and web links inside the MenuActivity
 * frame, under a translucent toolbar with no title. It redraws in onStart and again whenever an
 * EVID_PROFILE_UPDATED or EVID_PROFILE_INFO_FIELDS_UPDATED message arrives. Subscribing in onStart
 * and unsubscribing in onStop means those updates reach it only between the two.
 */
package com.synovan.walgo;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;
import com.synovan.walgo.domain.Profile;

import java.io.Serializable;

public class ProfileViewActivity extends MenuActivity {

	private static final String LOGTAG = "ProfileViewActivity";

	public static final int MSG_OPEN_URL = 2;
	public static final int MSG_START_INFO_VIEW_ANIMATION = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.profile_view, frameLayout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  
		
		delegate.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_toolbar_translucent));
		delegate.getSupportActionBar().setTitle(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// refresh runs before subscribe, so the screen is filled before any update message can
		// trigger another refresh.
		refresh();
		subscribe();
	}

	private void refresh() {
		// A breadcrumb with memory stats is left only when a Bugsense key is configured.
		if (Config.instance().getBugsenseKey() != null) {
			BugSenseHandler.leaveBreadcrumb("ProfileViewActivity.refresh - " + getWalletApplication().getMemStatsString());
		}
		
		Profile profile = super.getWalletApplication().getProfile();
		super.setProfileBackgroundAndLogo();
		super.removeWebLinks();
		// Both calls start at index 0 and take the text colours from the profile itself.
		super.setupInfoFields(profile.getInfoFields(), 0, profile.getDdPrimaryTextColor(), profile.getDdSecondaryTextColor());
		super.setupImageWebLinks(profile.getWebLinks(), 0);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unsubscribe();
	}

	@Override
	protected void onMessage(String source, int eventId, long extraId, Serializable extra) {
		super.onMessage(source, eventId, extraId, extra);
		switch (eventId) {
		case WalletApplication.EVID_PROFILE_UPDATED:
		// Both events lead to the same full refresh.
		case WalletApplication.EVID_PROFILE_INFO_FIELDS_UPDATED:
			refresh();
			break;
		}
	}

}
