package com.synovan.walgo;

import android.content.res.AssetManager;
import android.util.Log;

import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.io.ByteArrayInputStream;
import java.util.Properties;

/**
 * Represents the configuration for this particular Android application
 */
public class Config {
  private static final String LOGTAG = "Config";
  private static Config config;
  private String hostUrl;
  private static Properties props;

  /**
   * Initialize the config object from the config.properties file.
   *
   * @param assetManager Access to the assets for reading the file
   * @return The config object
   */
  public static Config initialize(AssetManager assetManager) {
    // Each call replaces the shared instance and reloads the shared static properties; instance()
    // returns null until this has run.
    config = new Config(assetManager);
    return config;
  }

  private Config(AssetManager assetManager) {
    try {
      props = new Properties();
      String propData = StringUtils.assetAsString(assetManager, "config.properties");
      // Any failure to read or parse the asset, including a missing file, is rethrown as
      // WalletRuntimeException, so startup fails instead of running with empty settings.
      props.load(new ByteArrayInputStream(propData.getBytes()));
      // May be null when the key is absent, and the URL getters below then concatenate "null" into
      // their results.
      hostUrl = props.getProperty("production.host.url");
    } catch (Exception e) {
      Log.e(LOGTAG, "Failed to open config property file");
      throw new WalletRuntimeException(e);
    }
  }

  /**
   * Get the path to the QR scan action.
   *
   * @return The path
   */
  public String getQrPath() {
    return "/mobi/qrshort?action=";
  }

  /**
   * The URL of the host.
   *
   * @return The URL
   */
  public String getHostUrl() {
    return hostUrl;
  }

  /**
   * The help URL.
   *
   * @return The help URL
   */
  public String getHelpUrl() {
    return getHostUrl() + "/faq";
  }

  /**
   * The features URL.
   *
   * @return The features URL
   */
  public String getFeaturesUrl() {
    return getHostUrl() + "/mobi/features";
  }

  /**
   * The URL for a "Contact Us" button.
   *
   * @return The contact URL
   */
  public String getContactUsUrl() {
    return getHostUrl() + "/contact_us";
  }

  /**
   * Whether to display the button for creating/assigning a camera card.
   *
   * @return True to show the camera card button
   */
  public boolean isShowCreateCameraCard() {
    return getBooleanProperty("showCameraCard", true);
  }

  /**
   * Whether to allow ID generation/assignment.
   *
   * @return True to show the generate ID button
   */
  public boolean isAllowIDGeneration() {
    return getBooleanProperty("allowIDGeneration", false);
  }

  /**
   * Whether the wallet relies on an external authentication module to
   * verify the user.
   *
   * @return True if external authentication is used
   */
  public boolean isExternalAuth() {
    return getBooleanProperty("externalAuth", false);
  }

  /**
   * Gets the URL of the wallet's icon, or null if not set.
   *
   * @return The app icon URL
   */
  public String getAppIconUrl() {
    return props.getProperty("appIcon.url", null);
  }

  /**
   * Falls back to the host URL when hostDescription is missing or empty.
   */
  public String getHostDescription() {
    String hostDescription = props.getProperty("hostDescription");
    if (!StringUtils.hasLength(hostDescription)) {
      hostDescription = getHostUrl();
    }
    return hostDescription;
  }

  /**
   * Gets the url to use for pushing to the install page.
   *
   * @return The url
   */
  public String getInstallUrl() {
    return props.getProperty("production.install.url");
  }

  /**
   * Only the exact lowercase string "true" counts as true; any other present value, such as "TRUE"
   * or "yes", is false, and the default applies only when the key is missing.
   */
  private boolean getBooleanProperty(String key, boolean defaultValue) {
    String propVal = props.getProperty(key);
    boolean propBool;
    if (propVal != null) {
      propBool = propVal.equals("true");
    } else {
      propBool = defaultValue;
    }
    return propBool;
  }

  /**
   * True if the "Add Cards" button is disabled in this app
   *
   * @return True if disabled
   */
  public boolean isAddCardsDisabled() {
    return getBooleanProperty("tabs.doNotShowAddCardsTab", false);
  }
  /**
   * True if the "Add Offers" button is disabled in this app
   *
   * @return True if disabled
   */
  public boolean isAddOffersDisabled() {
    // The stored flag has the opposite sense: the tab shows only when tabs.showAddOffersTab is
    // "true", so a missing key means disabled.
    return !getBooleanProperty("tabs.showAddOffersTab", false);
  }

  /**
   * True make the menu tab the primary view in the tab views.
   *
   * @return True to make the menu tab primary
   */
  public boolean isMakeMenuTabPrimaryView() {
    return getBooleanProperty("tabs.makeMenuTabPrimaryView", false);
  }

  /**
   * True if password protection is on by default.
   *
   * @return True on by default
   */
  public boolean isDefaultPasswordProtectionEnabled() {
    return getBooleanProperty("security.defaultPasswordProtectionOn", true);
  }

  /**
   * True if the "Request Card" button is disabled.
   *
   * @return True if disabled
   */
  public boolean isRequestCardDisabled() {
    return getBooleanProperty("tabs.doNotShowRequestCard", false);
  }


  /**
   * The push account.
   *
   * @return The push account
   */
  public String getPushAccount() {
    return props.getProperty("push.account");
  }

  /**
   * A white list mapping authentication tokens to user IDs.
   *
   * @return The white list file name
   */
  public String getTokenWhitelist() {
    return props.getProperty("tokenWhitelist");
  }

  /**
   * Whether the country code setting is hidden.
   *
   * @return True to hide the country code setting
   */
  public boolean isCountryCodeDisabled() {
    return getBooleanProperty("doNotShowCountryCode", false);
  }

  /**
   * True if to use phone number to identify users.
   *
   * @return True if to use phone number as ID
   */
  public boolean isPhoneNumberIds() {
    return getBooleanProperty("phoneNumberIds", true);
  }

  /**
   * The default country code to use.
   *
   * @return The country code
   */
  public String getDefaultCountryCode() {
    return props.getProperty("defaultCountryCode", "11");
  }

  /**
   * Whether the "Use Phone" prompt is hidden.
   *
   * @return True if the Use Phone prompt should not be shown
   */
  public boolean dontShowUsePhonePrompt() {
    return getBooleanProperty("dontShowUsePhone", false);
  }

  /**
   * Get the inactivity timeout for external authentication.
   *
   * @return The inactivity timeout, 0 if not set
   */
  public long getExternalAuthInactivityTimeout() {
    String timeoutString = props.getProperty("externalAuthInactivityTimeout", "0");
    // A value that is not a number makes Long.parseLong throw NumberFormatException; a missing key
    // gives 0.
    return Long.parseLong(timeoutString);
  }

  /**
   * True to use the default locale country code.
   *
   * @return True to use the default locale country code
   */
  public boolean useDefaultLocaleCountryCode() {
    return getBooleanProperty("useDefaultLocaleCountryCode", false);
  }

  /**
   * True if the app is in demo mode.
   *
   * @return True if in demo mode
   */
  public boolean isDemoMode() {
    return getBooleanProperty("demoMode", false);
  }

  /**
   * Get the Zooz application ID
   *
   * @return The app ID
   */
  public String getZoozAppId() {
    // Without zoozAppKey the returned value is the literal placeholder, not null.
    return props.getProperty("zoozAppKey", "YOUR_ZOOZ_APP_KEY");
  }

  /**
   * True to use the Zooz production system.
   *
   * @return True to use production
   */
  public boolean isZoozProduction() {
    return getBooleanProperty("useZoozProduction", false);
  }

  public String getBugsenseKey() {
    return props.getProperty("bugsenseKey", null);
  }

  /**
   * True to use a workaround for the embedded web browser.
   *
   * @return True to use embedded browser workaround
   */
   public boolean useEmbeddedBrowserWorkaround() {
       return getBooleanProperty("useEmbeddedBrowserWorkaround", false);
   }

  /**
   * The URL of the image-recognition search service.
   *
   * @return The search URL
   */
  public String getCatchoomUrl() {
    return props.getProperty("catchoom.url");
  }

  /**
   * The current config instance.
   *
   * @return The config instance
   */
  public static Config instance() {
    return config;
  }
}
