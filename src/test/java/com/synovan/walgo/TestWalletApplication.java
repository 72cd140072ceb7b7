package com.synovan.walgo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.robolectric.Robolectric;

/**
 * Robolectric does not run bound services: as Android would, this creates TaskManagerService and
 * hands its binder to the bindService call that WalletApplication makes in onCreate.
 */
public class TestWalletApplication extends WalletApplication {

	@Override
	public void onCreate() {
		// The binder is registered before super.onCreate(), where the bind is made; registering
		// later would leave that bind unanswered.
		TaskManagerService service = Robolectric.setupService(TaskManagerService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, TaskManagerService.class), service.onBind(null));
		super.onCreate();
	}
}
