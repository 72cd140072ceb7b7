/*
 * Models a phone number as an integer country code plus country and number strings, round-tripped
 * through a JSON object under the keys countryCode, country and number. The string setters and the
 * JSON constructor pass values through StringUtils.nullToEmpty, and the no-argument constructor
 * starts them empty, so the two derived getters can call string methods on them.
 */
package com.synovan.walgo.domain;

import com.synovan.walgo.utils.StringUtils;

import java.io.Serializable;

import org.json.me.JSONObject;

public class PhoneNumber implements Serializable {
	private static final long serialVersionUID = -3179605044846499734L;
	private int countryCode;
	private String country;
	private String number;

	public PhoneNumber() {
		countryCode = 0;
		number = "";
		country = "";
	}
	
	public PhoneNumber(JSONObject json) {
		super();
		countryCode = json.getIntOpt("countryCode", 0);
		country = StringUtils.nullToEmpty(json.getString("country"));
		number = StringUtils.nullToEmpty(json.getString("number"));
	}
	
	public JSONObject toJSON() {
		return new JSONObject()
			.put("countryCode", countryCode)
			.put("country", country)
			.put("number", number);
	}

	/**
	 * Removes the decimal country code from the front of number: with code 44, "447700" becomes
	 * "7700", while "07700" is returned whole because it does not start with "44".
	 */
	public String getLocalNumber() {
		String prefix = Integer.toString(countryCode);
		return number.startsWith(prefix) ? 
				number.substring(prefix.length()) : 
				number;
	}

	public int getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountry() {
		return country;
	}
	
	/**
	 * Cuts from the last "(" and trims, so "Spain (ES)" gives "Spain"; a "(" at index 0 is not cut
	 * because only an index above 0 triggers the substring.
	 */
	public String getNormalizedCountry() {
		String c = country;
		int index = c.lastIndexOf("("); //$NON-NLS-1$
		if (index > 0) {
			c = c.substring(0, index);
		}
		return c.trim();
	}

	public void setCountry(String country) {
		this.country = StringUtils.nullToEmpty(country);
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String fullNumber) {
		this.number = StringUtils.nullToEmpty(fullNumber);
	}
}
