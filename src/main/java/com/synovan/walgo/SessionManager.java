/*
 * Holds the single app-wide session: a random AES data key is kept in memory to encrypt and
 * decrypt app data, and is stored in settings encrypted under a key derived from the user's
 * password. setContext must run first, because getInstance throws until it has. login,
 * createPassword and resetPassword set the key and the logged-in state, then start a timer that
 * locks the display once the time since the last input() exceeds the lockout delay.
 * processNewSettings applies sync results: URLs, phone number, tokens stored encrypted under the
 * data key, EULA or demographic prompts, and version checks. While password entry is disabled, a
 * plain copy of the password in settings lets the constructor unlock the key at start-up.
 */
package com.synovan.walgo;

import android.util.Log;

import com.synovan.walgo.dao.DbContext;
import com.synovan.walgo.domain.DemographicProfile;
import com.synovan.walgo.domain.PhoneNumber;
import com.synovan.walgo.domain.ScanHistory;
import com.synovan.walgo.domain.SyncResponseSettings;
import com.synovan.walgo.utils.Base64;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SessionManager {

    private static final String LOGTAG = "SessionManager";
    /**
     * Set only by setContext; getInstance throws while it is null, and isSessionClosed reports
     * whether it is null.
     */
    private static SessionManager instance;
    /**
     * AES data key; null until login, createPassword or the disabled-password start-up path sets
     * it, and the public encrypt and decrypt throw IllegalStateException while it is null.
     */
    private SecretKeySpec key;
    private boolean isLoggedIn;
    private WalletApplication context;
    /**
     * One IV shared by every encrypt and decrypt in this class, so the stored password, key and
     * tokens can only be read back with this same IV.
     */
    private static final IvParameterSpec initVector = new IvParameterSpec(
            "0234567890123456".getBytes(), 0,
            "0234567890123456".getBytes().length);


    private final ApplicationSettings appSettings = ApplicationSettings
            .getInstance();
    /**
     * Milliseconds without input before lockout; 0 makes timer() never lock. It is loaded from
     * settings at construction and again whenever the timer starts.
     */
    private long lockOutDelay;
    /**
     * Period between lockout checks: 10,000 ms.
     */
    private static final long TIMER_PERIOD = 1000 * 10;

    /**
     * LOGIN_EXCEEDED_RETRY_LIMIT is returned only after all data has been deleted and shutdown
     * requested.
     */
    public enum LoginResult {
        LOGIN_OK, LOGIN_EXCEEDED_RETRY_LIMIT, LOGIN_FAILED
    }

    private boolean demographicUrlInvokeStarted;

    public boolean isDemographicUrlInvokeStarted() {
        return demographicUrlInvokeStarted;
    }

    public void setDemographicUrlInvokeStarted(boolean demographicUrlInvokeStarted) {
        this.demographicUrlInvokeStarted = demographicUrlInvokeStarted;
    }

    public String getDemographicProfileUrl() {
        return demographicProfileUrl;
    }

    public void setDemographicProfileUrl(String demographicProfileUrl) {
        this.demographicProfileUrl = demographicProfileUrl;
    }

    public String getExternalAuthToken() {
        return externalAuthToken;
    }

    public void setExternalAuthToken(String externalAuthToken) {
        this.externalAuthToken = externalAuthToken;
    }

    public String getExternalAuthSecret() {
        return externalAuthSecret;
    }

    public void setExternalAuthSecret(String externalAuthSecret) {
        this.externalAuthSecret = externalAuthSecret;
    }

    public String getExternalAuthDomain() {
        return externalAuthDomain;
    }

    public void setExternalAuthDomain(String externalAuthDomain) {
        this.externalAuthDomain = externalAuthDomain;
    }

    private String externalAuthToken;
    private String externalAuthSecret;
    private String externalAuthDomain;
    private String demographicProfileUrl;

    private boolean demographicProfileUrlInvoked;

    public boolean isDemographicProfileUrlInvoked() {
        return demographicProfileUrlInvoked;
    }

    public void setDemographicProfileUrlInvoked(boolean demographicProfileUrlInvoked) {
        this.demographicProfileUrlInvoked = demographicProfileUrlInvoked;
    }

    /**
     * The check is >=, so the attempt that brings the persisted fail count up to
     * AppConstants.PASSWORD_RETRY_LIMIT already triggers the wipe.
     */
    private boolean isPasswordRetriesExceeded(int retryCount) {
        return retryCount >= AppConstants.PASSWORD_RETRY_LIMIT;
    }

    private boolean isDisplayLocked;
    /**
     * Timestamp of the last input, or of the last timer reset; timer() compares now minus this
     * value with lockOutDelay.
     */
    private long time;
    private Timer lockOutTimer;
    /**
     * Plaintext password held in memory after login or creation; savePassword and disablePassword
     * rely on it.
     */
    private String password;
    private boolean passwordDisabled;
    /**
     * Both tokens are decrypted from settings by loadCommunicationToken and replaced by
     * processNewSettings.
     */
    private String communicationToken;
    private String dddCommunicationToken;

    public boolean isRegistrationUrlInvokeStarted() {
        return registrationUrlInvokeStarted;
    }

    public void setRegistrationUrlInvokeStarted(boolean registrationUrlInvokeStarted) {
        this.registrationUrlInvokeStarted = registrationUrlInvokeStarted;
    }

    private boolean registrationUrlInvokeStarted;

    public static final SessionManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "SessionManager.class has not been initilized yet");
        }
        return instance;
    }

    // should be used for very first initialization
    static SessionManager setContext(WalletApplication context) {
        // Replaces any earlier instance with a new one that has fresh state.
        return instance = new SessionManager(context);
    }

    private SessionManager(WalletApplication context) {
        this.context = context;
        Log.d(LOGTAG, "Starting session manager");
        // Non-null only after disablePassword has stored it; in that case the key can be unlocked
        // without asking the user.
        password = ApplicationSettings.getInstance().getNotEncryptedPassword();

        if (password != null) {
            Log.d(LOGTAG, "running in not secure mode. p=");

            this.passwordDisabled = true;
            String encKey = appSettings.getEncryptionKey();
            // Unwraps the stored data key with the key derived from the stored password; a
            // WalletRuntimeException from a corrupt value escapes the constructor.
            byte[] key = decrypt(Base64.decode(encKey), getKEK(this.password));
            this.key = getKeySpec(key);
            isLoggedIn = true;
            isDisplayLocked = false;
            // Tokens can only be decrypted once the key has been set on the line above.
            loadCommunicationToken();
        }
        // When password entry is enabled, the session starts logged out with a null key until
        // login succeeds.
        lockOutDelay = appSettings.getLockOutDelayMillis();
    }

    private void startLockOutTimer() {
        // At most one timer exists at a time, and none is started while the password is disabled
        // or nobody is logged in. The first check runs after 60 s, then every 10 s.
        if (lockOutTimer == null && !isPasswordDisabled() && isLoggedIn()) {
            // Resets the idle clock so the delay counts from the moment the timer starts.
            time = System.currentTimeMillis();
            this.lockOutTimer = new Timer();
            lockOutDelay = appSettings.getLockOutDelayMillis();
            this.lockOutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer();
                }

            }, 1000 * 60, TIMER_PERIOD);
        }

    }

    private void cancelLockOutTimer() {
        if (lockOutTimer != null) {
            lockOutTimer.cancel();
            // Nulling the field lets startLockOutTimer create a new timer later, since it only
            // starts one when this field is null.
            lockOutTimer = null;
        }
    }

    public boolean isPasswordDisabled() {
        synchronized (this) {
            return passwordDisabled;
        }

    }

    /**
     * Disable requirement to enter password
     */
    public void disablePassword() {
        Log.d(LOGTAG, "disable password");
        synchronized (this) {
            // Stores the in-memory plain password so the next start-up can unlock the key in the
            // constructor; it should be called while a password is known.
            appSettings.setNotEncryptedPassword(password);
            this.passwordDisabled = true;
            cancelLockOutTimer();
        }
    }

    /**
     * Enable requirement to enter password
     */
    public void enablePassword() {
        Log.d(LOGTAG, "enable password");
        synchronized (this) {
            // With the plain copy cleared, the next start-up stays logged out until login.
            appSettings.setNotEncryptedPassword(null);
            this.passwordDisabled = false;
            // Has no effect unless someone is logged in.
            startLockOutTimer();
        }
    }

    public String getPassword() {
        synchronized (this) {
            return password;
        }
    }

    /*
     * Called by client code on user input to postpone the auto lockout
     */
    public static void input() {
        // Static so callers need not check initialization; it does nothing before setContext has
        // run.
        if (instance != null) {
            instance.inputReceived();
        }
    }

    private void inputReceived() {
        Log.d(LOGTAG, "input received.");
        synchronized (this) {
            // Moving time forward postpones lockout, because timer() measures idle time from here.
            time = System.currentTimeMillis();
        }
    }

    private void timer() {
        long now = System.currentTimeMillis();

        synchronized (this) {
            // In any of these cases time keeps tracking now, so idle time never builds up; for
            // example, an unregistered app or a delay of 0 never locks.
            if (!isLoggedIn() || !ApplicationSettings.getInstance().isRegistered() || isPasswordDisabled() || this.lockOutDelay == 0) {
                time = now;
            } else {
                // Example: delay 300,000 ms, last input at t, check at t+310,000 gives 310,000 >
                // 300,000, so the display locks. Because checks run every 10 s, a lock can come up
                // to 10 s after the delay has passed.
                long clockoutTime = (now - time);
                if (clockoutTime > lockOutDelay) {
                    // The key stays in memory; with isLoggedIn false, later login is required and
                    // startLockOutTimer will not restart until then.
                    isLoggedIn = false;
                    isDisplayLocked = true;
                    Log.d(LOGTAG, "Locking display...");
                    time = now;
                    WalletApplication app = (WalletApplication) this.context.getApplicationContext();
                    app.startLockoutActivity();

                    // Cancelling from inside the timer's own task stops further runs; the next
                    // successful login starts a fresh timer.
                    cancelLockOutTimer();
                }
            }
        }

    }

    public boolean isLoggedIn() {
        synchronized (this) {
            return isLoggedIn;
        }
    }

    public boolean isDisplayLocked() {
        synchronized (this) {
            return isDisplayLocked;
        }
    }

    public void changePassword(String password) {
        // Goes through createPassword. While logged in, the existing key is kept, so data stays
        // readable and only the encrypted password and wrapped key are rewritten.
        createPassword(password);
        Log.d(LOGTAG, "Password has been changed");
    }

    /*
     * Create password (always, even after password has been reset).
     */
    public void createPassword(String password) {
        synchronized (this) {
            // Logged in: keep the key so existing encrypted data still decrypts. Not logged in: a
            // new random key is made, so data under the old key becomes unreadable, which is why
            // resetPassword deletes that data first.
            if (!isLoggedIn()) {
                key = generateKey();
            }
            this.password = password;
            savePassword();
            appSettings.setPasswordFailCount(0);
            isLoggedIn = true;
            startLockOutTimer();
        }
    }

    private void savePassword() {
        // Stores the password encrypted with the data key, and the data key encrypted with the
        // password-derived key. login reverses this order: derived key, then data key, then
        // password, which is then compared.
        byte[] passwordEncrypted = encrypt(this.password.getBytes(), key);
        appSettings.setEncryptedPassword(Base64.encode(passwordEncrypted));
        SecretKeySpec kek = getKEK(this.password);
        byte[] keyEncrypted = encrypt(key.getEncoded(), kek);

        appSettings.setEncryptionKey(Base64.encode(keyEncrypted));
        // Keeps the stored plain copy in step with the new password so start-up unlock still
        // works.
        if (isPasswordDisabled()) {
            appSettings.setNotEncryptedPassword(password);
        }
    }

    private static SecretKeySpec generateKey() {
        // 32 bytes give an AES-256 key; each byte comes from nextInt(127), so it lies in 0..126.
        byte[] keyBytes = new byte[32];

        Random r = new SecureRandom();
        for (int i = 0; i < keyBytes.length; i++) {
            int x = r.nextInt(127);
            keyBytes[i] = (byte) x;
        }

        return getKeySpec(keyBytes);
    }

    private static SecretKeySpec getKeySpec(byte[] keyData) {
        return new SecretKeySpec(keyData, 0, keyData.length, "AES");

    }

    private static SecretKeySpec getKEK(String password) {
        // getBytes uses the platform default charset, so the same password must encode the same
        // way every time for login to succeed.
        byte[] passwordBytes = password.getBytes();

        // Key layout: bytes 0-19 are SHA-1(password), bytes 20-31 are the first 12 bytes of SHA-1
        // of those 20 bytes, giving 32 bytes for AES-256.
        byte[] baKey = new byte[32];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(passwordBytes, 0, passwordBytes.length);
            md.digest(baKey, 0, 20);

            byte[] ivBytes = new byte[20];
            md = MessageDigest.getInstance("SHA-1");
            md.update(baKey, 0, 20);
            md.digest(ivBytes, 0, 20);

            System.arraycopy(ivBytes, 0, baKey, 20, 12);

        } catch (Exception ex) {
            Log.e(LOGTAG, ex.getMessage());
            ex.printStackTrace();
        }

        return getKeySpec(baKey);
    }

    private static Cipher getCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    public byte[] decrypt(byte[] data) {
        SecretKeySpec k;
        synchronized (this) {
            // Copies the key under the lock, then decrypts outside it so long operations do not
            // hold the monitor.
            k = key;
        }
        if (k == null)
            throw new IllegalStateException("Invalid state for decription");

        return decrypt(data, k);
    }

    /**
     * Any cipher failure, including the padding error a wrong key usually causes, becomes
     * WalletRuntimeException; login relies on this to treat a wrong password as a failed attempt.
     */
    private static byte[] decrypt(byte[] data, SecretKeySpec key) {
        byte[] result;
        try {
            Cipher cipher = getCipher();
            cipher.init(Cipher.DECRYPT_MODE, key, initVector);
            result = doCipher(data, cipher);
        } catch (Exception e) {
            throw new WalletRuntimeException("failed to decrypt data", e);
        }

        return result;
    }

    public byte[] encrypt(byte[] data) {
        SecretKeySpec k;
        synchronized (this) {
            k = key;
        }
        if (k == null)
            throw new IllegalStateException("Invalid state for decription");
        return encrypt(data, k);
    }

    private static byte[] encrypt(byte[] data, SecretKeySpec key) {
        byte[] result;
        try {
            Cipher cipher = getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key, initVector);
            result = doCipher(data, cipher);

        } catch (Exception e) {
            throw new WalletRuntimeException("failed to encrypt data", e);
        }

        return result;
    }

    public int getLoginFailCount() {
        return appSettings.getPasswordFailCount();
    }


    public LoginResult login(String password) {
        return login(password, false);
    }

    /**
     * With ignoreRetriesCount true, a wrong password returns LOGIN_FAILED without counting it.
     * With false, each failure increments the persisted counter, and reaching the limit wipes all
     * data.
     */
    public LoginResult login(String password, boolean ignoreRetriesCount) {
        // A null password fails immediately and is not counted.
        if (password == null) {
            return LoginResult.LOGIN_FAILED;
        }
        synchronized (this) {
            SecretKeySpec checkKey = null;
            boolean ok = false;
            try {

                // A wrong password usually fails at the padding check and is caught below; if
                // decryption happens to succeed, the comparison with the decrypted password still
                // rejects it.
                String encKey = appSettings.getEncryptionKey();
                byte[] keyData = decrypt(Base64.decode(encKey),
                        getKEK(password));
                checkKey = getKeySpec(keyData);
                String encPassword = appSettings.getEncryptedPassword();
                String decPassword = new String(decrypt(
                        Base64.decode(encPassword), checkKey));
                ok = password.equals(decPassword);
            } catch (WalletRuntimeException e) {
            }

            if (!ok) {
                if (ignoreRetriesCount) {
                    return LoginResult.LOGIN_FAILED;
                }

                // The counter lives in settings, so it survives restarts.
                int failCount = getLoginFailCount();
                failCount++;
                appSettings.setPasswordFailCount(failCount);
                if (isPasswordRetriesExceeded(failCount)) {
                    Log.d("LOGTAG", "login attempt exceeded. all data deleted");
                    deleteAllDataAndShutdown();
                    return LoginResult.LOGIN_EXCEEDED_RETRY_LIMIT;
                }
                return LoginResult.LOGIN_FAILED;
            }
            // Fields change only after a successful check, so a failed attempt leaves the current
            // session as it was.
            this.password = password;
            this.key = checkKey;
            isLoggedIn = true;
            isDisplayLocked = false;
            appSettings.setPasswordFailCount(0);
            loadCommunicationToken();
            startLockOutTimer();
        }
        return (LoginResult.LOGIN_OK);
    }

    public void deleteAllDataAndShutdown() {
        Log.d("LOGTAG", "delete all data and shutdown");
        // Clears settings, database and scan history before shutdown.
        deleteAllData();
        context.shutdown();
    }

    public void deleteAllData() {
        appSettings.deleteSettings();
        DbContext.getInstance().deleteDatabase();
        ScanHistory.delete(context);
    }

    /**
     * Process sync response settings
     */
    public void processNewSettings(SyncResponseSettings settings) {
        // A null response changes nothing.
        if (settings == null)
            return;

        String registrationUrlNew = settings.getRegistrationUrl();

        // Null or empty URLs keep the stored value.
        if (registrationUrlNew != null && registrationUrlNew.length() > 0) {
            ApplicationSettings.getInstance().setRegistrationUrl(
                    registrationUrlNew);
        }

        String unlockUrl = settings.getAuthUrl();

        if (unlockUrl != null && unlockUrl.length() > 0) {
            ApplicationSettings.getInstance().setUnlockUrl(unlockUrl);
        }

        String newPhoneNumber = settings.getGeneratedPhoneNumber();

        // Applies only with external auth; the number is stored as given, with an empty country
        // and country code 0.
        if (Config.instance().isExternalAuth() && newPhoneNumber != null && newPhoneNumber.length() > 0) {
            PhoneNumber phoneNumber = new PhoneNumber();

            phoneNumber.setCountry("");
            phoneNumber.setCountryCode(0);
            phoneNumber.setNumber(newPhoneNumber);

            ApplicationSettings.getInstance().setPhoneNumber(phoneNumber);
        }

        String token = settings.getToken();

        // The ddd token is updated only together with a non-null main token, and a null ddd token
        // keeps the old one. Tokens are written to settings only when the key is set.
        if (token != null) {
            synchronized (this) {
                communicationToken = token;
                String dddToken = settings.getDddToken();
                if (dddToken != null) {
                    dddCommunicationToken = dddToken;
                }
                storeCommunicationToken();
            }
        }

        // Both fields are overwritten with whatever the sync returns, including null.
        this.demographicProfile = settings.getDemographicProfile();
        this.demographicProfileUrl = settings.getDemographicProfileUrl();

        // The sync that WalletMain.finish() starts runs with no main activity: it opens nothing.
        WalletMain main = WalletMain.getMainActivity();
        String eulaText = settings.getEulaAgreement();
        // A EULA takes priority: when one is present, the demographic prompt is skipped for this
        // sync.
        if (eulaText != null) {
            Log.d(LOGTAG, "EULA received");
            if (main != null) {
                main.eulaReceived(eulaText);
            }
        } else {
            // Prompts only when a profile arrived without a URL.
            if (main != null && demographicProfileUrl == null && demographicProfile != null) {
                Log.d(LOGTAG, "Demographic profile received");
                main.promptForDemographicInfo();
            }
        }

        boolean accountNotExist = settings.isNoAccountExist();
        appSettings.setUserAccountDoesNotExist(accountNotExist);

        int appMinVersion = 0;
        int appCurVersion = 0;
        try {
            // A missing or unparsable version leaves 0, so its check never fires. Dividing by 100
            // drops the third field: "2.3.15" gives 20315, then 203.
            appMinVersion = appVersionToNumber(settings.getMinVersion()) / 100;
        } catch (Exception ex) {
        }
        try {
            appCurVersion = appVersionToNumber(settings.getCurrentVersion()) / 100;
        } catch (Exception ex) {
        }
        String appVersion = context.getAppVersion();
        // Parsed without a try, so a non-numeric field in the app's own version throws
        // NumberFormatException.
        int ver = appVersionToNumber(appVersion) / 100;
        // A required update takes precedence over an available one.
        if (main != null && ver < appMinVersion) {
            main.newVersionRequired();
        } else if (main != null && ver < appCurVersion) {
            main.newVersionAvailable();
        }
    }

    /* converts app version of the form X.X.X to int XXXXXX */
    private static int appVersionToNumber(String ver) {
        // Only the first three dot-separated fields count, and missing ones are 0; each field is
        // weighted 10000, 100, 1. Trace "2.3.15": 2*10000 + 3*100 + 15 = 20315; "1.2" gives 10200.
        int result = 0;
        if (ver != null && ver.length() != 0) {
            StringTokenizer st = new StringTokenizer(ver, ".");
            int nCount;
            int t;
            int a[] = new int[3];
            a[0] = a[1] = a[2] = 0;
            for (nCount = 0; st.hasMoreElements() && nCount < a.length; nCount++)
                a[nCount] = Integer.parseInt(st.nextToken());

            for (t = 10000, result = 0, nCount = 0; nCount < a.length; nCount++, t /= 100)
                result += a[nCount] * t;
        }
        return result;
    }

    // encrypt and store communication tokens
    private void storeCommunicationToken() {
        // With a null key nothing is written, and the tokens stay only in memory.
        if (key != null) {
            if (communicationToken != null) {
                appSettings.setCommunicationToken(Base64.encode(encrypt(
                        communicationToken.getBytes(), key)));
            }
            if (dddCommunicationToken != null) {
                appSettings.setDddCommunicationToken(Base64.encode(encrypt(dddCommunicationToken.getBytes(), key)));
            }
        }
    }

    // decrypt communication token
    private void loadCommunicationToken() {
        try {
            String sToken = appSettings.getCommunicationToken();
            if (sToken != null) {
                communicationToken = new String(decrypt(
                        Base64.decode(sToken), key));
            }
            sToken = appSettings.getDddCommunicationToken();
            if(sToken != null) {
                // Any failure in either token logs, then sets communicationToken to "1"; the ddd
                // token keeps its previous value.
                dddCommunicationToken = new String(decrypt(Base64.decode(sToken)));
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "Failed to load communication token", ex);
            communicationToken = "1";
        }
    }

    public String getCommunicationToken() {
        synchronized (this) {
            return communicationToken;
        }
    }

    public String getDddCommunicationToken() {
        synchronized (this) {
            return dddCommunicationToken;
        }
    }

    /**
     * Returns auto log out delay in milliseconds. 0 means disabled
     */

    public long getLockOutDelay() {
        synchronized (this) {
            return lockOutDelay;
        }
    }

    /**
     * Set auto log out delay in milliseconds, setting 0 disables autologout
     */
    public void setLockOutDelay(long autoLogOutDelay) {
        synchronized (this) {
            // Persisted so later start-ups and timer starts use it; a running timer sees the new
            // value at its next check.
            this.lockOutDelay = autoLogOutDelay;
            appSettings.setLockOutDelayMillis(autoLogOutDelay);
        }
    }

    /**
     * Feeds the input to update in 512-byte slices, stopping when fewer than 16 bytes are left or
     * the end is reached, then passes the rest to doFinal. Example, 40 bytes: one update of 40,
     * offset 40 >= 39 ends the loop, and doFinal gets 0 bytes. The 1024-byte buffer leaves room
     * for each call's output.
     */
    private static byte[] doCipher(byte[] sensitive, Cipher cipher)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int chunkSize = 512; // multiple of the AES block size
        int bufferSize = 1024;
        byte[] chunk = new byte[bufferSize];
        int length;
        int offset = 0;
        int cOffset = 0;
        while (true) {
            length = Math.min(chunkSize, sensitive.length - offset);
            int blocks = length / 16;
            if (blocks == 0) {
                break;
            }
            cOffset = cipher.update(sensitive, offset, length, chunk, 0);
            offset += length;
            output.write(chunk, 0, cOffset);
            if (offset >= sensitive.length - 1) {
                break;
            }
        }
        cOffset = cipher.doFinal(sensitive, offset, sensitive.length - offset,
                chunk, 0);
        output.write(chunk, 0, cOffset);

        return output.toByteArray();
    }

    public void logout() {
        synchronized (this) {
            // Only flags and timer change; key, password and tokens stay in memory.
            isLoggedIn = false;
            isDisplayLocked = false;
            cancelLockOutTimer();
        }

    }

    public static boolean isSessionClosed() {
        return (instance == null);
    }

    public void resetPassword(String password) {
        synchronized (this) {

            // When the password is disabled, changePassword keeps the existing key so data
            // survives. Otherwise encrypted database data is removed, and the logged-out state
            // makes createPassword generate a new key.
            if (this.passwordDisabled) {
                changePassword(password);
            } else {
                DbContext.getInstance().deleteEncryptedData();
                isLoggedIn = false;
                isDisplayLocked = false;
                createPassword(password);

                // Re-encrypts the in-memory tokens under the new key so they survive the reset.
                storeCommunicationToken();
            }
        }
        Log.d(LOGTAG, "password has been reset");
    }

    private DemographicProfile demographicProfile;


    public DemographicProfile getDemographicProfile() {
        return demographicProfile;
    }


}
