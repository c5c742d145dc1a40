/*
 * Drives the app's first screens under Robolectric by building the splash screen, idling, and
 * inspecting the intent it starts next to see which screen follows. With no remember-me cookie the
 * splash leads to the welcome screen with its login and sign-up buttons. A cookie the cloud
 * accepts signs the user in, and one it refuses opens login and finishes the splash. A last test
 * stops the cloud server and checks that the app's internet check follows it.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.weldenor.aladdinmobile.activity.LoginActivity;
import com.weldenor.aladdinmobile.activity.SplashScreenActivity;
import com.weldenor.aladdinmobile.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    private SplashScreenActivity splash;

    /**
     * Builds and resumes a splash, keeps it in the splash field for later checks, idles, and then
     * peeks at the intent the splash started without consuming it. Robolectric returns null here
     * if no activity was started.
     */
    private Intent startSplash() {
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idleFor(3000);
        return shadowOf(splash).peekNextStartedActivity();
    }

    @Test
    public void freshInstallShowsWelcomeWithLoginAndSignup() {
        Intent next = startSplash();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals(welcome.getString(R.string.LogIn), ((TextView) welcome.findViewById(R.id.login_btn)).getText().toString());
        assertEquals(welcome.getString(R.string.CreateNewAccount), ((TextView) welcome.findViewById(R.id.signup_btn)).getText().toString());
    }

    @Test
    public void splashTurnedOffAndOnBeforeItEndsOpensWelcomeOnce() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Pausing and resuming before the wait ends must not schedule a second start of the
        // welcome screen.
        controller.pause().resume();
        idleFor(3000);
        // getNextStartedActivity consumes the intent, so the null check on the next line proves
        // that exactly one screen was started.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void knownRememberMeCookieSignsIn() {
        app().getAppDataManager().setRemembermeCookie("demo-remember-me");
        startSplash();
        // The session id is filled in only once the cookie is accepted, so the test polls for it
        // before reading the username.
        waitFor(() -> !app().getSessionId().isEmpty());
        assertEquals("demo", app().getAuthorizedSession().getUsername());
    }

    @Test
    public void refusedRememberMeCookieOpensLogin() {
        app().getAppDataManager().setRemembermeCookie("stale-cookie");
        startSplash();
        // Polls because the login screen starts only after the cloud has answered and refused the
        // cookie.
        waitFor(() -> {
            Intent next = shadowOf(splash).peekNextStartedActivity();

            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertTrue(app().getSessionId().isEmpty());
    }

    @Test
    public void theLoginOpenedForARefusedCookieTakesThePlaceOfTheSplash() {
        app().getAppDataManager().setRemembermeCookie("stale-cookie");
        startSplash();
        opened(LoginActivity.class);
        assertTrue(splash.isFinishing()); // Back from login does not bring back the splash and its cookie
    }

    @Test
    public void internetCheckFollowsTheServer() {
        // Waits until the check first reports a connection, so a later false can only come from
        // stopping the server.
        waitFor(() -> app().hasInternetConnection());
        cloud.stop();
        try {
            idleFor(10000);
            waitFor(() -> !app().hasInternetConnection());
            assertFalse(app().hasInternetConnection());
        } finally {
            // The server is restarted in finally, so the following tests find it running even when
            // an assertion here fails.
            cloud = null;
            startCloud();
        }
    }
}
