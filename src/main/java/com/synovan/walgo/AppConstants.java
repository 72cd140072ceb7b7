package com.synovan.walgo;

/**
 * Interface for general application constants
 */
public interface AppConstants {

	/** number of milliseconds between password entry retries */
	public static final long LOCKOUT_DELAY_DEFAULT = 180000;

	/** the minimum number milliseconds that are allowed between password entry retries */
	public static final long LOCKOUT_DELAY_MIN = 60000;

	/** the maximum number milliseconds that are allowed between password entry retries */
	public static final long LOCKOUT_DELAY_MAX = 5 * 60000;

	/** number of password entry retries */
	public static final short PASSWORD_RETRY_LIMIT = 6;

	/**
	 * the maximum number of additions that the last sync op can send
	 */
	public static final int SYNC_MAX_ADDITIONS = 5;

	/** number of milliseconds to establish the server connection */
	public static final long OPEN_CONNECTION_TIMEOUT = 30 * 1000;

	/** number of milliseconds of communication transmission opened, but idle */
	public static final long COMMUNICATION_TIMEOUT = 5 * 60 * 1000;

	/** the maximum card width */
	public static final int MAX_CARD_WIDTH = 1080;

	/** the server interface version */
	public static final String SERVER_INTERFACE_VERSION = "2.0";

	/** minimal allowed password length */
	public static final short MIN_PASSWORD_LENGTH = 4;

	/** maximal allowed password length */
	public static final short MAX_PASSWORD_LENGTH = 14;

	/** maximal allowed phone length */
	public static final short MAX_PHONE_LENGTH = 11;

	/** the maximum card view thumbnail height (in dip) */
	public static final int CARD_VIEW_THUMBNAIL_HEIGHT = 38;

	/** the maximum height of a bitmap in the pick list (in dip) */
	public static final int PICKLIST_BITMAP_HEIGHT = 57;

	/** the maximum width of a bitmap in the pick list (in dip) */
	public static final int PICKLIST_BITMAP_WIDTH = 90;

	/** The standard height of an {@link InfoView} */
	public static final int INFO_VIEW_HEIGHT_DIP = 90;

	/** The rules to follow when encoding an string to byte array */
	public static final String STRING_ENCODING = "UTF-8";

	/** Notification id for cards */
	public static final int C2DM_NOTIFICATION_ID_CARDS = 1;

	/** Notification id for alerts */
	public static final int C2DM_NOTIFICATION_ID_ALERTS = 2;

	/** Extra of intent for cards C2DM messages */
	public static final String C2DM_CARDS_EXTRA = "cards";

	/** Extra of intent for alerts C2DM messages */
	public static final String C2DM_ALERTS_EXTRA = "alerts";

	/*-----------------------------------------------------------------------*/
	/** Activity identifiers */

	/** Customer On Boarding */
	public static final int ACTIVITY_ID_STARTUP = 111;

	/** Card preview */
	public static final int ACTIVITY_ID_CARD_PREVIEW = 112; // Card Preview

	/** View card */
	public static final int ACTIVITY_ID_CARD_VIEW = 113; // View Card

	/** View child card */
	public static final int ACTIVITY_ID_CHILD_CARD_VIEW = 114; // View Child
																// Card

	/** Reset password - check code */
	public static final int ACTIVITY_ID_CHECK_PASSWORD = 116;

	/** logon */
	public static final int ACTIVITY_ID_LOGON = 117;

	/** View alert */
	public static final int ACTIVITY_ID_ALERT_VIEW = 118;

	/** View alert group */
	public static final int ACTIVITY_ID_ALERT_GROUP_VIEW = 119;

	/** authenticate card */
	public static final int ACTIVITY_ID_CARD_AUTHORIZATION = 120;

	/** secure card */
	public static final int ACTIVITY_ID_SECURE_CARD_FORM = 121;

	/** Security questions form */
	public static final int ACTIVITY_ID_SECURITY_QUESTIONS_FORM = 122;

	/** reset password */
	public static final int ACTIVITY_ID_RESET_PASSWORD = 124;

	/** change password */
	public static final int ACTIVITY_ID_CHANGE_PASSWORD = 125;

	/** select issuer */
	public static final int ACTIVITY_ID_SELECT_ISSUER = 127;

	/** select program */
	public static final int ACTIVITY_ID_SELECT_PROGRAM = 128;

	/** fill on demand parameters */
	public static final int ACTIVITY_ID_ON_DEMAND_FORM = 129;
	/** take a picture */
	public static final int ACTIVITY_ID_TAKE_PICTURE = 130;
	/** take a video snapshot */
	public static final int ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT = 132;
	/** take a video snapshot (second variant) */
	public static final int ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT2 = 133;

	/** customer on boarding (registration) */
	public static final int ACTIVITY_ID_REGISTER = 134;

	/** password change */
	public static final int ACTIVITY_ID_PASSWORD_CHANGE = 135;
	/** edit card */
	public static final int ACTIVITY_ID_EDIT_CARD = 136;

	/** transfer card */
	public static final int ACTIVITY_ID_TRANSFER_CARD = 137;

	/** Save photo item */
	public static final int ACTIVITY_ID_SAVE_PHOTO_ITEM = 138;

	/** edit notes */
	public static final int ACTIVITY_ID_EDIT_NOTES = 139;

	/** register a device */
	public static final int ACTIVITY_ID_REGISTER_DEVICE = 200;

	/** security question when resetting password */
	public static final int ACTIVITY_ID_RESET_CHANGE_PASSWORD = 201;

	/** web based opreations */
	public static final int ACTIVITY_ID_WEB = 202;

	/** GPS location */
	public static final int ACTIVITY_ID_GPS = 203;

	/** scan entry */
	public static final int ACTIVITY_ID_SCAN_ENTRY = 204;

	/*--------------------------------------------------------------*/
	/** question and answer */
	public static final int ACTIVITY_ID_QUESTION_ANSWER = 205;

	/** external authentication URL */
	public static final int ACTIVITY_ID_EXTERNAL_AUTH_URL = 206;

	/** external registration URL */
	public static final int ACTIVITY_ID_EXTERNAL_REGISTRATION_URL = 207;
	/** get demographics for the user */
	public static final int ACTIVITY_ID_DEMOGRAPHIC_URL = 208;
	/**
	 * Request codes must stay unique among all ACTIVITY_ID values, so a returned result maps back
	 * to one caller. This one continues the sequence after 208.
	 */
	public static final int ACTIVITY_ID_ZOOZ_PAYMENT = 209;
	/**
	 * Each new request code takes the next free number. Reusing one such as 209 would send its
	 * result to the wrong handler.
	 */
	public static final int ACTIVITY_ID_CATCHOOM_SEARCH = 210;
	/**
	 * Values from 100 to 105 are used as result codes rather than request codes, and 211 is clear
	 * of them. ACTIVITY_ID_SCAN, 0x0BA7C0DE (195543262), is also clear of every value in this
	 * sequence.
	 */
	public static final int ACTIVITY_ID_PREVIEW_ARTIFACT = 211;

	/** card accepted */
	public static final int ACTIVITY_RESULT_ACCEPT_CARD = 100;

	/** card discarded */
	public static final int ACTIVITY_RESULT_DISCARD_CARD = 101;

	/** child activity having closed secure card */
	public static final int ACTIVITY_RESULT_SECURE_CARD_ACTIVATED = 102;

	/** signal to exit the entire cycle (back) */
	public static final int ACTIVITY_RESULT_BACK = 103;

	/** signal retry of other questions */
	public static final int ACTIVITY_RESULT_BAD_SECURITY_ANSWERS = 104;

	/** sending an artifact failed */
	public static final int ACTIVITY_RESULT_SEND_ARTIFACT_FAILED = 105;

	/** scan activity */
	public static final int ACTIVITY_ID_SCAN = 0x0BA7C0DE;
}
