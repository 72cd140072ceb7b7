package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1, J2: the app starts, routes a new install to registration, and registers with the server. */
public class StartupTest extends WalletTestCase {

	@Test
	public void newInstallRegistersPhoneWithServer() {
		String local = newLocalNumber();
		register(local, "secret1");
		assertEquals(1, ApplicationSettings.getInstance().getRegistrationStatus());
		assertTrue(ApplicationSettings.getInstance().getPhoneNumber().getNumber().endsWith(local));
		assertTrue(SessionManager.getInstance().isLoggedIn());
	}
}
