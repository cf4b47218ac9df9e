/*
 * Keeps the signed-in account's state in stored preferences and answers questions about it: who is
 * logged in, how, until when, and how many guest sessions remain. The update methods write the
 * account name, tokens, method and expiry. Logout deletes them. Other checks read the stored
 * expiry back: expired, days left, the guest monthly reset and the guest alarm. One lazily created
 * instance is shared, so every caller reads and writes the same preference objects. A change of
 * account name is reported to the application.
 */
package com.syvirex.dmp.data.fragments.account;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.MDXJWT;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.syvirex.dmp.utils.notification.BootCompletedReceiver;
import com.syvirex.dmp.utils.notification.NotificationHelper;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;

import java.util.Calendar;
import java.util.Date;

public class DMPAccountHelper {
    public static int FIRST_ALERT_DAYS = 14;
    public static int SECOND_ALERT_DAYS = 2;
    public static int TEST_ALERT_ID = 2222;

    /**
     * Every preference is obtained once from the data module in the constructor, so each one
     * outlives any single login.
     */
    private final DMPApplication application;
    /**
     * Account expiry as epoch milliseconds, compared directly against the current clock.
     */
    private final DMPLongPreference accountAccessThrough;
    private final DMPIntPreference accountAlertDays;
    private final DMPIntPreference guestAccessAmountLeft;
    private final DMPBooleanPreference isGuestLogOut;
    private final DMPBooleanPreference isNeedToShowAlert;
    private final DMPBooleanPreference isFirstAlertShown;
    private final DMPBooleanPreference isSecondAlertShown;
    private final DMPStringPreference auth0AccessToken;
    private final DMPStringPreference auth0IdToken;
    private final DMPStringPreference mdxAccessToken;
    private final DMPStringPreference mdxRefreshToken;
    private final DMPStringPreference accountNamePref;
    private final DMPStringPreference authMethod;
    public static final String EXPIRED_KEY = "login_session_was_expired";
    public static final String ACCOUNT_TYPE_KEY = "guest_access";
    public static final String kAuthMethodPUA = "pua";
    public static final String kAuthMethodIP = "ip";
    public static final String kAuthMethodFMSToken = "fmstoken";
    public static final String kAuthMethodUnauthorized = "unauthorized";
    public static final String kAuthMethodGuest = "guest";

    /**
     * Held only in memory, unlike the other state, so it starts as false again whenever the
     * instance is recreated.
     */
    private boolean isNeedToShowChangesFragment = false;
    private static DMPAccountHelper instance;
    private final NotificationHelper notificationHelper;

    private DMPAccountHelper() {
        application = DMPApplication.getInstance();
        DMPDataModule dmpDataModule = DMPDataModule.getInstance();
        accountAccessThrough = dmpDataModule.provideAccountAccessThroughPreferences();
        accountAlertDays = dmpDataModule.provideAccountAlertDays();
        guestAccessAmountLeft = dmpDataModule.provideGuestAccessAmountLeft();
        isGuestLogOut = dmpDataModule.provideIsGuestLogOut();
        isNeedToShowAlert = dmpDataModule.provideIsNeedToShowAlert();
        isFirstAlertShown = dmpDataModule.provideIsFirstAlertShown();
        isSecondAlertShown = dmpDataModule.provideIsSecondAlertShown();

        auth0AccessToken = dmpDataModule.provideAuth0AccessToken();
        auth0IdToken = dmpDataModule.provideAuth0IdToken();
        mdxAccessToken = dmpDataModule.provideMDXAccessToken();
        mdxRefreshToken = dmpDataModule.provideMDXRefreshToken();
        accountNamePref = dmpDataModule.provideAccountNamePreferences();

        authMethod = dmpDataModule.provideAuthMethod();

        notificationHelper = NotificationHelper.getInstance();
    }

    /**
     * Built on the first call; every later call returns that same object.
     */
    public static DMPAccountHelper getInstance() {
        if (instance == null) {
            instance = new DMPAccountHelper();
        }
        return instance;
    }

    /**
     * The guest check must run before the account name is deleted, since it reads that name. The
     * guest count and alert days are left in place, so guest usage carries over a logout.
     */
    public void makeLogOut() {
        if (isItGuestAccessAccount()) {
            isGuestLogOut.set(true);
        }
        accountAccessThrough.delete();
        isNeedToShowAlert.delete();
        isFirstAlertShown.delete();
        isSecondAlertShown.delete();
        accountNamePref.delete();
        auth0AccessToken.delete();
        auth0IdToken.delete();
        mdxAccessToken.delete();
        mdxRefreshToken.delete();
        authMethod.delete();

        // Fired unconditionally because the name has just been removed.
        DMPApplication.getInstance().accountNameDidChange();
    }

    public String getAccountName() {
        return accountNamePref.get();
    }

    public String getAuthMethod() {
        String method = authMethod.get();
        // A null or empty stored method is reported as "unauthorized" rather than returned as is.
        return TextUtils.isEmpty(method) ? kAuthMethodUnauthorized : method;
    }

    public void setAccountName(String accountName) {
        String newAccountName = accountName;
        // The old name is read before the write, so the comparison sees the previous value.
        String oldAccountName = getAccountName();
        accountNamePref.set(newAccountName);

        // Listeners are notified only on a real change; setting the same name twice triggers
        // nothing.
        if (!newAccountName.contentEquals(oldAccountName)) {
            DMPApplication.getInstance().accountNameDidChange();
        }
    }

    public String getAuth0AccessToken() {
        return auth0AccessToken.get();
    }

    public void setAuth0AccessToken(String accessToken) {
        auth0AccessToken.set(accessToken);
    }

    public boolean isAuth0PUAAccount() {
        // Reads the raw preference, so an unset method is simply not PUA.
        return kAuthMethodPUA.equals(authMethod.get());
    }

    public String getAuth0IdToken() {
        return auth0IdToken.get();
    }

    public void updateAuthentication(String accountName, long accountIsValidUntil, String accessToken, String idToken, String authMethodVal) {
        setIsGuestLogOut(false);
        accountAccessThrough.set(accountIsValidUntil);
        auth0AccessToken.set(accessToken);
        auth0IdToken.set(idToken);
        authMethod.set(authMethodVal);
        setAccountName(accountName);
        setupAlertNotification();
    }

    /**
     * The expiry string falls back to the current time when it cannot be parsed. Because
     * isAccountExpired treats equality as expired, such an account counts as expired at once. The
     * access token is replaced only when the response carries a non-empty one, keeping the
     * previous token otherwise.
     */
    public void updateAuthentication(DMPValidateLoginTokenResponse tokenResponse, String authMethodVal) {
        FMSLog.i("DMPAccountHelper.updateAuthentication(tokenResponse)");
        setIsGuestLogOut(false);

        String expirationDate = tokenResponse.authen_expires_on;
        Date exp = FMSDate.dateFromISO8601String(expirationDate, new Date());

        Calendar expire = Calendar.getInstance();
        expire.setTime(exp);
        accountAccessThrough.set(expire.getTimeInMillis());
        // Integer.parseInt throws NumberFormatException on a non-numeric value, after the expiry
        // has already been stored.
        accountAlertDays.set(Integer.parseInt(tokenResponse.alert_days));

        if (!TextUtils.isEmpty(tokenResponse.access_token)) {
            setAuth0AccessToken(tokenResponse.access_token);
        }
        authMethod.set(authMethodVal);
        setAccountName(tokenResponse.account_id);
        setupAlertNotification();
    }

    public void updateMDXAuthentication(String accessToken, String refreshToken) {
        // The guest-logout flag is cleared even when the token then proves invalid and nothing
        // else is stored.
        setIsGuestLogOut(false);
        MDXJWT mdxjwt = new MDXJWT(accessToken);

        if (mdxjwt.isValidToken()) {
            setAccountName(mdxjwt.getCustomerName());
            // An unparsable or missing subscription expiry falls back to the distant past, so the
            // account reads as expired.
            long accessExpiry = FMSDate.dateFromISO8601String(mdxjwt.getExpiryForSubscription("drugref_m"), FMSDate.distantPast()).getTime();
            accountAccessThrough.set(accessExpiry);
            mdxAccessToken.set(accessToken);
            mdxRefreshToken.set(refreshToken);
        }
    }

    public void setFakeMDXAuthentication() {
        // Pushes expiry to the distant future and stores fixed literal token strings, so expiry
        // checks pass without a server.
        long accessExpiry = FMSDate.distantFuture().getTime();
        accountAccessThrough.set(accessExpiry);
        mdxAccessToken.set("accesstoken");
        mdxRefreshToken.set("refreshToken");
    }

    public boolean isAccountExpired() {
        final long accountValidTime = accountAccessThrough.get();
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        // Uses less-or-equal, so an expiry exactly equal to now already counts as expired.
        return accountValidTime <= currentTime;
    }

    public String getMDXAccessToken() {
        return mdxAccessToken.get();
    }

    public String getMDXRefreshToken() {
        return mdxRefreshToken.get();
    }

    public void clearAlertNotifications(boolean isForceToReset) {
        if (isForceToReset) {
            setIsFirstAlertShown(false);
            setIsSecondAlertShown(false);
        }

        // Clears three notification tags: 14, 2 and 2222. The shown flags are reset only when
        // forced, so alerts already shown stay suppressed otherwise.
        notificationHelper.deleteAlertNotifs(FIRST_ALERT_DAYS);
        notificationHelper.deleteAlertNotifs(SECOND_ALERT_DAYS);
        notificationHelper.deleteAlertNotifs(TEST_ALERT_ID);
    }

    public boolean isAlertNotifsExist(int alertTag) {
        return notificationHelper.isAlertNotifsExist(alertTag);
    }

    public int accountAlertDays() {
        return accountAlertDays.get();
    }

    public boolean isNeedToShowAlert() {
        return isNeedToShowAlert.get();
    }

    public void setIsNeedToShowAlert(boolean toShow) {
        isNeedToShowAlert.set(toShow);
        FMSLog.d("NotificationHelper: isNeedToShowAlert is set to: " + toShow);
    }

    public boolean isFirstAlertShown() {
        return isFirstAlertShown.get();
    }

    public void setIsFirstAlertShown(boolean show) {
        isFirstAlertShown.set(show);
        FMSLog.d("NotificationHelper: isFirstAlertShown is set to: " + show);
    }

    public boolean isSecondAlertShown() {
        return isSecondAlertShown.get();
    }

    public void setIsSecondAlertShown(boolean show) {
        isSecondAlertShown.set(show);
        FMSLog.d("NotificationHelper: isSecondAlertShown is set to: " + show);
    }

    /**
     * @return - returns number of days left until account would be expired
     */
    public int getExpiredDaysLeft() {
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        long expireInMillis = accountAccessThrough.get();
        long diff = expireInMillis - currentTimeInMillis;
        // The 86,400,000 ms per day fits in an int. Division truncates toward zero, so 36 hours
        // left gives 1 and 12 hours past expiry gives 0, not -1.
        int diffDays = (int) (diff / (1000 * 60 * 60 * 24));
        return diffDays;
    }

    public int getGuestAccessAmountLeft() {
        return guestAccessAmountLeft.get();
    }

    public void setGuestAccessAmountLeft(int amountLeft) {
        guestAccessAmountLeft.set(amountLeft);
    }

    /**
     * Not a pure query: it seeds the count with the maximum of 10 when never set, and may reset it
     * for a new month, before testing for a positive count.
     */
    public boolean isGuestAccessAvailable() {
        if (!guestAccessAmountLeft.isSet()) {
            setGuestAccessMaxAmount();
        }

        resetGuestCountIfNewMonth();

        return getGuestAccessAmountLeft() > 0;
    }

    public void reduceGuestAccessByOne() {
        if (isGuestAccessAvailable()) {
            // Decrements only after the availability check passes, so the count cannot drop below
            // zero here.
            guestAccessAmountLeft.set(getGuestAccessAmountLeft()-1);
        }
    }

    /**
     * Treats the stored expiry as the month the guest count belongs to. With expiry in month 2 and
     * now month 3 of the same year, the count resets to 10. A later year resets it whatever the
     * months. Non-guest accounts are never touched.
     */
    private void resetGuestCountIfNewMonth() {
        if (isItGuestAccessAccount()) {
            Calendar guestExpiryDate = Calendar.getInstance();
            guestExpiryDate.setTimeInMillis(accountAccessThrough.get());
            int guestExpiryYear = guestExpiryDate.get(Calendar.YEAR);
            int guestExpiryMonth = guestExpiryDate.get(Calendar.MONTH);

            Calendar currentDate = Calendar.getInstance();
            int currentYear = currentDate.get(Calendar.YEAR);
            int currentMonth = currentDate.get(Calendar.MONTH);

            if (currentYear > guestExpiryYear) {
                setGuestAccessMaxAmount();
            } else if (currentMonth > guestExpiryMonth) {
                setGuestAccessMaxAmount();
            }
        }
    }

    public int getMaxGuestAccessAmount() {
        return 10;
    }

    private void setGuestAccessMaxAmount() {
        setGuestAccessAmountLeft(getMaxGuestAccessAmount());
    }

    public boolean isItGuestAccessAccount() {
        // Guest accounts are recognised by the stored account name matching "guest_access",
        // ignoring case.
        return accountNamePref.get().equalsIgnoreCase(ACCOUNT_TYPE_KEY);
    }

    public long getGuestAccessTimeLeft() {
        // Negative once the expiry has passed.
        return accountAccessThrough.get() - System.currentTimeMillis();
    }

    public String getGuestAccessTimeInMinutesLeft() {
        if (getGuestAccessTimeLeft() > 0) {
            // Minutes part of the remaining duration, independent of the time zone
            int minutesLeft = (int) ((getGuestAccessTimeLeft() / 60000L) % 60);
            return Integer.toString(minutesLeft);
        }
        return null;
    }

    /**
     * Sends a broadcast to BootCompletedReceiver with action ALERT_EXPIRED_ACTION and extra "777",
     * under request code 777.
     */
    public void setUpAlarm(long time) {
        Context context = application.getApplicationContext();
        Intent intent = new Intent(context, BootCompletedReceiver.class);
        intent.setAction("ALERT_EXPIRED_ACTION");
        intent.putExtra("isAlertDialog", Integer.toString(777));

        AlarmManager mgr = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);

        // FLAG_UPDATE_CURRENT makes any matching pending intent take these extras, and the cancel
        // below drops a previously scheduled alarm, so only one is ever pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 777,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mgr.cancel(pendingIntent);

        long tenMinutesWindow = 1000 * 60 * 10;
        // RTC_WAKEUP wakes the device. The ten-minute window lets the system deliver the alarm
        // anywhere between time and time plus ten minutes.
        mgr.setWindow(AlarmManager.RTC_WAKEUP, time, tenMinutesWindow, pendingIntent);
    }

    public void setupAlarmForGuestAccessIfNeed() {
        // Schedules the alarm at the guest expiry only while that expiry is still in the future.
        if (isItGuestAccessAccount() && !isAccountExpired()) {
            setUpAlarm(accountAccessThrough.get());
        }
    }

    public int accountAlertDaysFirst() {
        return FIRST_ALERT_DAYS;
    }

    public int accountAlertDaysSecond() {
        return SECOND_ALERT_DAYS;
    }

    public boolean getIsGuestLogOut() {
        return isGuestLogOut.get();
    }

    public void setIsGuestLogOut(boolean isGuestLogOut) {
        this.isGuestLogOut.set(isGuestLogOut);
    }

    public String getCustId() {
        // Guests all report the same fixed id "guest"; other accounts report their account name.
        if (isItGuestAccessAccount()) {
            return kAuthMethodGuest;
        } else {
            return accountNamePref.get();
        }
    }

    public boolean isAccountAlertExpiredShow() {
        return false;
    }

    public boolean isNeedToShowChangesFragment() {
        return isNeedToShowChangesFragment;
    }

    public void setNeedToShowChangesFragment(boolean needToShowChangesFragment) {
        isNeedToShowChangesFragment = needToShowChangesFragment;
    }

    public void setupAlertNotification() {
    }
}
