/*
 * Robolectric tests for sign-up, login, password reset, e-mail and password change, account
 * deletion, logout, cache clearing and the no-network screen, each driving real activities by
 * typing into fields and clicking buttons. The app talks to the server at the aladdin.server.url
 * system property, which the tests also call directly through cloudCall to register users or check
 * passwords. Activities started by a screen are followed through Robolectric's started-activity
 * queue with open and started, and replies that arrive later are awaited with waitFor on a
 * condition. Tests that change, delete or log out a user register a user of their own.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.activity.AccountActivity;
import com.weldenor.aladdinmobile.activity.ChangeEmailActivity;
import com.weldenor.aladdinmobile.activity.ChangePasswordActivity;
import com.weldenor.aladdinmobile.activity.ForgotPasswordActivity;
import com.weldenor.aladdinmobile.activity.InternetConnectionProblemActivity;
import com.weldenor.aladdinmobile.activity.LoginActivity;
import com.weldenor.aladdinmobile.activity.ResetPasswordActivity;
import com.weldenor.aladdinmobile.activity.SettingsActivity;
import com.weldenor.aladdinmobile.activity.SignupActivity;
import com.weldenor.aladdinmobile.activity.SplashScreenActivity;
import com.weldenor.aladdinmobile.activity.VersionInfoActivity;
import com.weldenor.aladdinmobile.activity.WelcomeActivity;
import com.weldenor.aladdinmobile.activity.WpsGatewayActivity;
import com.weldenor.aladdinmobile.model.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The account jobs, tried as a new user would, against the cloud stand-in. */
public class AccountTest extends AppTestBase {

    @After
    public void stopDiscovery() {
        // Login starts UDP discovery; stopping it after every test keeps that connection from
        // running on into the next one.
        app().getHttpClient().stopUdpConnection();
    }

    /** Builds the next activity the app started (checked with peek, then taken off the queue). */
    private static <T extends Activity> T open(Class<T> type) {
        // Peek first, so a failed check leaves the intent queued; only a matching intent is then
        // taken off.
        Intent next = shadowOf(app()).peekNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        shadowOf(app()).getNextStartedActivity();
        // Built from the very intent the app sent, so its extras reach onCreate, and taken through
        // the lifecycle up to resumed.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static boolean started(Class<?> type) {
        Intent next = shadowOf(app()).peekNextStartedActivity();
        // Only peeks, so it can be polled in waitFor without using up the intent that open takes
        // later.
        return next != null && type.getName().equals(next.getComponent().getClassName());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static AlertDialog dialog() {
        // The latest alert in the process, whichever activity showed it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the last alert says the string (as title or message), then closes it. */
    private static void waitForAlert(Activity a, int stringId) {
        String expected = a.getString(stringId);
        // The text may sit in the title or the message, so both are compared; the isShowing check
        // keeps an earlier, dismissed alert from matching, and String.valueOf turns a missing part
        // into "null" instead of throwing.
        waitFor(() -> dialog() != null && dialog().isShowing()
                && (expected.equals(String.valueOf(shadowOf(dialog()).getMessage()))
                    || expected.equals(String.valueOf(shadowOf(dialog()).getTitle()))));
        // Dismissed so the next waitForAlert does not match this alert again.
        dialog().dismiss();
    }

    /** Calls the stand-in directly; returns the reply body, or null for a status >= 300. */
    private static String cloudCall(String method, String path, String json) throws Exception {
        // Requests go to the server address from the system property with /app in front of the
        // path.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("aladdin.server.url") + "/app" + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 300 or above returns null without reading the error body, so a register call
        // for an existing user just gives null.
        if (c.getResponseCode() >= 300) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean cloudAccepts(String user, String password) throws Exception {
        // True when the authenticate reply contains the quoted OK status; used to show which
        // password the server accepts now.
        return cloudCall("POST", "/hm/user/authenticate",
                "{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"rememberMe\":\"false\"}").contains("\"OK\"");
    }

    /** A user of its own for a test that changes it; logged in through the login screen. */
    private static void newUserLoggedIn(String user, String password) throws Exception {
        // The register reply is not checked; if no user was created, the login below never reaches
        // the gateway screen.
        cloudCall("POST", "/hm/user/register",
                "{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"email\":\"" + user + "@example.com\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_name, user);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.log_btn).performClick();
        // A new user has no gateway, so a good login ends by starting WpsGatewayActivity; that
        // intent is then taken off so the next open or started sees what comes after it.
        waitFor(() -> started(WpsGatewayActivity.class));
        shadowOf(app()).getNextStartedActivity();
        // Account screens are used only once the app reports an internet connection.
        waitFor(() -> app().hasInternetConnection());
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void signUp(SignupActivity s, String user, String password, String email) {
        type(s, R.id.signup_username, user);
        type(s, R.id.signup_password, password);
        type(s, R.id.signup_email, email);
        s.findViewById(R.id.log_btn).performClick();
    }

    @Test
    public void signUpChecksTheFormRegistersAndLogsIn() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.signup_btn).performClick();
        SignupActivity s = open(SignupActivity.class);

        // Each bad form is refused on the spot with its own message, checked in the order empty
        // field, user name, password rule, e-mail; the message is set before performClick returns,
        // so no wait is needed.
        signUp(s, "", "Secret12", "x@example.com");
        assertEquals(s.getString(R.string.FormFieldsNotFilled), text(s, R.id.login_message));
        signUp(s, "ab", "Secret12", "x@example.com");
        assertEquals(s.getString(R.string.UserSpecification), text(s, R.id.login_message));
        signUp(s, "signup1", "secret12", "x@example.com");
        assertEquals(s.getString(R.string.PasswordSpecification), text(s, R.id.login_message));
        signUp(s, "signup1", "Secret12", "not-an-address");
        assertEquals(s.getString(R.string.EmailInvalid), text(s, R.id.login_message));

        // demo already exists on the server, so this refusal needs a round trip and is awaited.
        signUp(s, "demo", "Secret12", "other@example.com");
        waitFor(() -> s.getString(R.string.UsernameTaken).equals(text(s, R.id.login_message)));

        // a good form registers and logs in; a user without a gateway is sent to add one
        signUp(s, "signup1", "Secret12", "signup1@example.com");
        waitFor(() -> started(WpsGatewayActivity.class));
        // The session now belongs to the new user and has a session id.
        assertEquals("signup1", app().getAuthorizedSession().getUsername());
        assertFalse(app().getSessionId().isEmpty());
        // Takes the started intent and builds the gateway screen to see that it opens.
        open(WpsGatewayActivity.class);
    }

    @Test
    public void logInChecksThePasswordThenLoadsCamerasAndGatewayAndKeepsTheCookie() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.log_btn).performClick();
        // Empty fields are refused before any request is made.
        assertEquals(login.getString(R.string.FormFieldsNotFilled), text(login, R.id.login_message));

        type(login, R.id.login_name, "demo");
        type(login, R.id.login_password, "Wrong123");
        login.findViewById(R.id.log_btn).performClick();
        waitFor(() -> login.getString(R.string.UserOrPasswordError).equals(text(login, R.id.login_message)));
        // After a wrong password the progress dialog is gone and no session exists.
        assertNull(login.getProgressDialog());
        assertTrue(app().getSessionId().isEmpty());

        type(login, R.id.login_password, "Demo1234");
        login.findViewById(R.id.log_btn).performClick();
        // cameras, then the gateway, then the discovery of that gateway
        waitFor(() -> "NET1".equals(app().getNetworkId()));
        // demo has two cameras on the server; the awaited NET1 network id shows the gateway step
        // has already run.
        assertEquals(2, app().getCameras().size());
        // Discovery start is seen only through the message the UdpConnectionManager tag logs.
        waitFor(() -> ShadowLog.getLogsForTag("UdpConnectionManager").stream()
                .anyMatch(l -> l.msg.equals("start udp connection remote: true")));
        assertFalse(app().getSessionId().isEmpty());

        // "keep me logged in" was on: the stored cookie logs in at the next start
        String cookie = app().getAppDataManager().getRemembermeCookie();
        assertFalse(cookie.isEmpty());
        // Clearing the session in memory keeps the stored cookie, so the splash screen has to log
        // in with the cookie alone.
        app().clearAuthorizedSession();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Lets 3000 ms pass on the looper first, then waits for the cookie login to set a session.
        idleFor(3000);
        waitFor(() -> !app().getSessionId().isEmpty());
        assertEquals("demo", app().getAuthorizedSession().getUsername());
    }

    @Test
    public void loginThatLosesTheServerEndsWithAnErrorOrOffersLocalAccess() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_name, "newbie");
        type(login, R.id.login_password, "Newbie123");
        login.findViewById(R.id.log_btn).performClick();
        Thread.sleep(3000); // the authenticate call is answered; its result waits on the paused looper
        // The server stops after it has answered authenticate, so only that first reply gets
        // through.
        cloud.stop();
        try {
            // the camera list got no reply: the login ends instead of waiting for ever
            waitForAlert(login, R.string.NetworkError);
            // A session id shows that authenticate succeeded, so the alert comes from the later
            // camera step.
            assertFalse("authenticate was answered", app().getSessionId().isEmpty());
            assertNull(login.getProgressDialog());
            // no reply at all, but a gateway is known: local access is offered
            app().setNetworkId("NET1");
            // With the server down and NET1 known, this second attempt goes to the local-access
            // offer.
            login.findViewById(R.id.log_btn).performClick();
            waitForAlert(login, R.string.UnableToConnect);
            assertNull(login.getProgressDialog());
        } finally {
            // In finally, so the following tests get a running server again even when a check here
            // fails.
            cloud = null;
            startCloud();
        }
    }

    @Test
    public void passwordResetByUserNameAndByEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);

        // The user-name choice of the forgot screen opens ResetPasswordActivity for a name.
        forgot.findViewById(R.id.username_field).performClick();
        ResetPasswordActivity byName = open(ResetPasswordActivity.class);
        byName.findViewById(R.id.confirm_btn).performClick();
        // Empty input, an unknown name and a known name give three outcomes; only the last one
        // succeeds.
        waitForAlert(byName, R.string.UsernameCannotBeEmpty);
        type(byName, R.id.usernameOrEmail, "nobody");
        byName.findViewById(R.id.confirm_btn).performClick();
        waitForAlert(byName, R.string.UsernameInvalid);
        type(byName, R.id.usernameOrEmail, "demo");
        byName.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> byName.getString(R.string.PasswordChangeSuccess).equals(text(byName, R.id.message)));

        forgot.findViewById(R.id.email_field).performClick();
        ResetPasswordActivity byEmail = open(ResetPasswordActivity.class);
        type(byEmail, R.id.usernameOrEmail, "nobody@example.com");
        byEmail.findViewById(R.id.confirm_btn).performClick();
        // An address no user has is refused with its own alert.
        waitForAlert(byEmail, R.string.EmaiIncorrect);
        type(byEmail, R.id.usernameOrEmail, "newbie@example.com "); // with the space a keyboard's suggestion leaves
        byEmail.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> byEmail.getString(R.string.PasswordChangeSuccess).equals(text(byEmail, R.id.message)));

        // The server keeps one line per reset mail, naming the recipient and the user; both resets
        // must be there.
        assertTrue(cloud.mails().contains("To: demo@example.com - password reset for demo"));
        assertTrue(cloud.mails().contains("To: newbie@example.com - password reset for newbie"));
    }

    @Test
    public void passwordResetSendsAnAddressWithPlusAndPercentAsTyped() throws Exception {
        // An address with '+' and '%' shows whether it is sent unchanged rather than decoded or
        // encoded again.
        cloudCall("POST", "/hm/user/register", "{\"username\":\"percent\",\"password\":\"Percent123\",\"email\":\"me+x%41@example.com\"}");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get(); // by e-mail
        type(reset, R.id.usernameOrEmail, "me+x%41@example.com");
        reset.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> reset.getString(R.string.PasswordChangeSuccess).equals(text(reset, R.id.message)));
        // The mail line must carry the address exactly as it was typed.
        assertTrue(cloud.mails().contains("To: me+x%41@example.com - password reset for percent"));
    }

    @Test
    public void accountShowsTheEmailAndChangesEmailAndPassword() throws Exception {
        newUserLoggedIn("acct1", "Secret12");
        settings().findViewById(R.id.account_btn).performClick();
        // Built from the intent the settings button started and kept as a controller, so it can be
        // paused and resumed later.
        ActivityController<AccountActivity> accountScreen =
                Robolectric.buildActivity(AccountActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        AccountActivity account = accountScreen.get();
        // The e-mail field is filled once the server answers.
        waitFor(() -> "acct1@example.com".equals(text(account, R.id.email_tv)));

        account.findViewById(R.id.change_username).performClick();
        ChangeEmailActivity email = open(ChangeEmailActivity.class);
        type(email, R.id.old_email, "wrong@example.com");
        type(email, R.id.new_email, "acct1b@example.com");
        type(email, R.id.new_email_confirmation, "acct1b@example.com");
        email.findViewById(R.id.confirm_btn).performClick();
        // A wrong old address is refused first.
        waitForAlert(email, R.string.OldEmailInvalidTitle);
        type(email, R.id.old_email, "acct1@example.com");
        type(email, R.id.new_email_confirmation, "acct1c@example.com");
        email.findViewById(R.id.confirm_btn).performClick();
        // With the right old address, a confirmation that differs from the new address is refused.
        waitForAlert(email, R.string.EmailNotIdenticalMessage);
        type(email, R.id.new_email, "demo@example.com");
        type(email, R.id.new_email_confirmation, "demo@example.com");
        email.findViewById(R.id.confirm_btn).performClick();
        // An address that already belongs to demo is refused as taken.
        waitForAlert(email, R.string.EmailTaken);
        type(email, R.id.new_email, "acct1b@example.com");
        type(email, R.id.new_email_confirmation, "acct1b@example.com");
        email.findViewById(R.id.confirm_btn).performClick();
        // Success shows the message view instead of an alert.
        waitFor(() -> email.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        // The account screen must show the new address after a pause and resume.
        accountScreen.pause().resume();
        waitFor(() -> "acct1b@example.com".equals(text(account, R.id.email_tv)));

        account.findViewById(R.id.change_password).performClick();
        ChangePasswordActivity password = open(ChangePasswordActivity.class);
        type(password, R.id.old_password, "Secret12");
        type(password, R.id.new_password, "weakpass");
        type(password, R.id.new_password_confirmation, "weakpass");
        password.findViewById(R.id.confirm_btn).performClick();
        // weakpass breaks the same rule that refused secret12 at sign-up.
        waitForAlert(password, R.string.PasswordSpecification);
        type(password, R.id.old_password, "Wrong1234");
        type(password, R.id.new_password, "Better34");
        type(password, R.id.new_password_confirmation, "Better34");
        password.findViewById(R.id.confirm_btn).performClick();
        // A valid new password with a wrong old one is refused.
        waitForAlert(password, R.string.PasswordIncorect);
        type(password, R.id.old_password, "Secret12");
        password.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> password.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        // Afterwards the server must accept only the new password.
        assertTrue(cloudAccepts("acct1", "Better34"));
        assertFalse(cloudAccepts("acct1", "Secret12"));
    }

    @Test
    public void deleteAccountForgetsTheUserAndLogsOut() throws Exception {
        newUserLoggedIn("gone1", "Secret12");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.delete_account_btn).performClick();
        // The positive button of the confirmation dialog starts the deletion.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> started(SplashScreenActivity.class));
        assertTrue(app().getSessionId().isEmpty());
        // The deleted user can no longer log in on the server.
        assertFalse(cloudAccepts("gone1", "Secret12"));
    }

    @Test
    public void logOutFromTheLeftMenuAsksAndFromSettingsEndsTheSession() throws Exception {
        newUserLoggedIn("bye1", "Secret12");
        String cookie = app().getAppDataManager().getRemembermeCookie();
        SettingsActivity settings = settings();

        ListView menu = settings.findViewById(R.id.left_drawer);
        // The logout entry is found by its name string, not by a fixed place in the drawer.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getNameId() == R.string.Logout) {
                menu.performItemClick(null, i, i);
            }
        }
        assertEquals(settings.getString(R.string.LogoutConfirmation), shadowOf(dialog()).getTitle().toString());
        // From the drawer logout only asks; cancelling keeps the session for the settings button
        // below.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        settings.findViewById(R.id.log_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> started(SplashScreenActivity.class));
        // The splash screen is started with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((shadowOf(app()).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(app().getSessionId().isEmpty());
        // The remember-me cookie is removed on the device too.
        assertNull(app().getAppDataManager().getRemembermeCookie());
        // the stand-in was told: the remember-me cookie no longer logs in
        assertTrue(cloudCall("POST", "/hm/user/check", "{\"rememberMeCookie\":\"" + cookie + "\"}").contains("false"));
    }

    @Test
    public void aboutClearsTheCache() throws Exception {
        // A file in the cache folder of the remote NAS controller shows whether clearing worked.
        File cached = new File(app().getAladdinController().getRemoteNASController().getCacheDir(), "cache/thumb.jpg");
        assertTrue(cached.createNewFile());
        VersionInfoActivity about = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        // The confirmation text stays hidden until the button is pressed; after it, the label ends
        // with the CacheCleared string.
        assertEquals(View.GONE, about.findViewById(R.id.cache_cleared_tv).getVisibility());
        about.findViewById(R.id.clear_cache_btn).performClick();
        assertFalse(cached.exists());
        assertEquals(View.VISIBLE, about.findViewById(R.id.cache_cleared_tv).getVisibility());
        assertTrue(text(about, R.id.cache_cleared_tv).endsWith(about.getString(R.string.CacheCleared)));
    }

    @Test
    public void noNetworkScreenOpensAndClosesItselfWhenTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, starting VersionInfoActivity must start
        // InternetConnectionProblemActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(VersionInfoActivity.class).setup();
        InternetConnectionProblemActivity problem = open(InternetConnectionProblemActivity.class);
        // After 3000 ms without a network the screen is still open and shows its progress dialog.
        idleFor(3000);
        assertFalse(problem.isFinishing());
        assertTrue(problem.getProgressDialog().isShowing());

        // Restoring the saved network info must make the screen finish itself within 1000 ms.
        shadowOf(cm).setActiveNetworkInfo(network);
        idleFor(1000);
        assertTrue(problem.isFinishing());
    }
}
