/*
 * Validates numbers by removing every non-digit and counting what remains. Phones need 8 to 14
 * digits and both kinds of ID need 2 to 14, so "+33 (6) 12-34-56-78" has 11 digits and is a valid
 * phone. A null input throws NullPointerException.
 */
package com.synovan.walgo.utils;

public class PhoneNumberUtils {
	public static String normalize(String phone) {
		return phone.replaceAll("\\D", "");
	}
	
	public static boolean isValid(String phone) {
		return normalize(phone).matches("\\d{8,14}");
	}
	
	public static boolean isValidGeneratedId(String id) {
		return normalize(id).matches("\\d{2,14}");
	}

	public static boolean isValidMembershipId(String id) {
		return normalize(id).matches("\\d{2,14}");
	}
}
