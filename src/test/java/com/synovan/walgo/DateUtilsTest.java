package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.synovan.walgo.utils.DateUtils;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** J16, J19: the server's dates (expiry, alerts, punches) are read as UTC whatever the phone's zone; other forms are refused. */
public class DateUtilsTest extends WalletTestCase {

	/**
	 * Read when the instance is built and restored after each test, because the tests change the
	 * JVM-wide default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void serverDatesAreUtcInstantsAndOtherFormsAreRefused() {
		Date expected = Date.from(Instant.parse("2012-08-30T13:31:42Z"));
		for (String id : new String[] { "UTC", "GMT+02:00", "GMT-05:30" }) {
			TimeZone.setDefault(TimeZone.getTimeZone(id));
			assertEquals(id, expected, DateUtils.parseHttpDate("2012-08-30T13:31:42+00:00"));
		}
		// Formatting uses the default zone, here still GMT-05:30: 13:31:42Z less 5:30 gives
		// 08:01:42-05:30.
		assertEquals("2012-08-30T08:01:42-05:30", DateUtils.dateToHttpDateString(expected));
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// The round trip works only in UTC, since parsing refuses any offset other than +00:00.
		assertEquals(expected, DateUtils.parseHttpDate(DateUtils.dateToHttpDateString(expected)));

		for (String bad : new String[] { "2012-08-30T13:31:42+02:00", "2012-08-30 13:31:42+00:00", "2012-8-30T13:31:42+00:00",
				"2012-08-30T13:31:4x+00:00", "", null }) {
			try {
				DateUtils.parseHttpDate(bad);
				fail("accepted " + bad);
			} catch (WalletRuntimeException e) {
				// refused as it should be
			}
		}
	}

	@Test
	public void summerDatesKeepTheirInstantWhereTheZoneKeepsDaylightSaving() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		Date expected = Date.from(Instant.parse("2012-08-30T13:31:42Z"));
		assertEquals(expected, DateUtils.parseHttpDate("2012-08-30T13:31:42+00:00"));
		// Berlin keeps daylight saving in August (UTC+2), so 13:31:42Z prints as 15:31:42+02:00.
		assertEquals("2012-08-30T15:31:42+02:00", DateUtils.dateToHttpDateString(expected));
	}
}
