/*
 * Plain holder of settings: a token, a dddToken, an account-existence flag, EULA agreement text,
 * minimum and current version strings, a demographic profile, a generated phone number, and
 * registration, auth and demographic profile URLs. It has no logic of its own; every field is set
 * and read only through its paired setter and getter, and nothing checks or converts the values
 * passed in. Object fields start null and the flag false, so readers must handle values that were
 * never set.
 */
package com.synovan.walgo.domain;

public class SyncResponseSettings{
	private String token;
	private boolean noAccountExist;
	private String eulaAgreement;
	private String dddToken;
	/**
	 * Both version strings stay null until set; nothing compares or parses them here.
	 */
	private String minVersion=null;
	private String currentVersion=null;
	/**
	 * Held by reference; the setter does not copy the profile.
	 */
	private DemographicProfile demographicProfile;
	private String generatedPhoneNumber;
	private String registrationUrl;
	private String authUrl;
	private String demographicProfileUrl;
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public boolean isNoAccountExist() {
		return noAccountExist;
	}
	public void setNoAccountExist(boolean noAccountExist) {
		this.noAccountExist = noAccountExist;
	}
	public String getEulaAgreement() {
		return eulaAgreement;
	}
	public void setEulaAgreement(String eulaAgreement) {
		this.eulaAgreement = eulaAgreement;
	}
	
	public String getDddToken() {
		return this.dddToken;
	}
	
	public void setDddToken(String dddToken) {
		 this.dddToken=dddToken;
	}
	public String getMinVersion() {
		return minVersion;
	}
	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}
	public String getCurrentVersion() {
		return currentVersion;
	}
	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	public DemographicProfile getDemographicProfile() {
		return demographicProfile;
	}
	public void setDemographicProfile(DemographicProfile demographicProfile) {
		this.demographicProfile = demographicProfile;
	}
	public String getGeneratedPhoneNumber() {
		return generatedPhoneNumber;
	}
	public void setGeneratedPhoneNumber(String generatedPhoneNumber) {
		this.generatedPhoneNumber = generatedPhoneNumber;
	}
	public String getRegistrationUrl() {
		return registrationUrl;
	}
	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}
	public String getAuthUrl() {
		return authUrl;
	}
	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}
	public String getDemographicProfileUrl() {
		return demographicProfileUrl;
	}
	public void setDemographicProfileUrl(String demographicProfileUrl) {
		this.demographicProfileUrl = demographicProfileUrl;
	}
	
	
}
