/*
 * Tests the members-only flow of WebViewActivity against a local portal server that knows its
 * members from members.properties and checks logins against the MD5 of the password. Each test
 * starts a fresh server on a free port, opens the activity with a protected URL and either seeds
 * saved credentials or answers the credentials dialog through logIn. Because login runs off the
 * main thread, await drains the main looper until the expected effect appears. The tests then
 * check the URL the web view last loaded, toasts, the stored preferences, device registrations
 * printed by the server and how the activity finishes.
 */
package com.quamelia;

import static com.quamelia.WebViewActivityTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quamelia.entity.Screen;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class MembersAreaTest {

    /**
     * Every expected login URL carries this hash of the test member's password, not the password
     * itself.
     */
    private static final String MD5 = StringUtils.getMD5("union123");
    /**
     * The portal prints one line per device registration into this buffer, and a test compares the
     * whole buffer text.
     */
    private final ByteArrayOutputStream registrations = new ByteArrayOutputStream();
    private HttpServer portal;
    private String memberUrl;
    private SharedPreferences prefs;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system choose a free port; the print stream is auto-flushing, so a
        // registration line is in the buffer as soon as it is printed.
        portal = Portal.start(0, Path.of("stubs/portal/portal/members.properties"), new PrintStream(registrations, true));
        // The member URL already has a query, so the activity must append its login parameters
        // with "&" rather than "?".
        memberUrl = "http://127.0.0.1:" + portal.getAddress().getPort() + "/index.cfm?zone=member";
        // This is the same file that AppPreferences uses, read directly so that tests can seed and
        // check raw values.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    @After
    public void stopPortal() {
        portal.stop(0);
    }

    private void saveCredentials() {
        // Seeds the stored login so the activity can log in without showing the credentials
        // dialog.
        new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("jdoe", "union123");
    }

    private static WebViewActivity open(String url, boolean scrap) {
        Intent intent = new Intent().putExtra("title", "Members").putExtra("url", url).putExtra("protected", true);
        // The "scrap" extra is added only when asked for, so non-scrap tests start the activity
        // without that key at all.
        return WebViewActivityTest.start(scrap ? intent.putExtra("scrap", true) : intent);
    }

    /** Runs the main looper until the background work has handed on what the condition waits for. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, and each round sleeps 20 ms, which gives
        // background threads time to post their results to the main looper.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            // Ten seconds without the condition turning true fails the test instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types into the credentials dialog, presses OK and waits for the portal's answer. */
    static AlertDialog logIn(WebViewActivity activity, String username, String password) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Members Only Area", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        // Pressing OK only queues work; the following idle runs it so that the login request
        // starts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The progress bar going away is taken as the sign that the portal's answer has been
        // handled.
        await(() -> activity.pBar.getVisibility() == View.GONE);
        return dialog;
    }

    @Test
    public void savedCredentialsLoadMemberPageAndRegisterDevice() throws Exception {
        saveCredentials();
        // The registration id stored here is expected to travel as deviceID and make the portal
        // record a device registration.
        prefs.edit().putString("regId", "device-1").commit();
        WebViewActivity activity = open(memberUrl, false);
        // Worked result: memberUrl plus "&action=applogin&username=jdoe&password=" plus the hash
        // plus "&deviceID=device-1".
        assertEquals(memberUrl + "&action=applogin&username=jdoe&password=" + MD5 + "&deviceID=device-1", loaded(activity));
        // Waits until a log line mentions setExternalUserId, so that the registration step has run
        // before the buffer is checked.
        await(() -> ShadowLog.getLogsForTag("OneSignal").stream().anyMatch(log -> log.msg.contains("setExternalUserId")));
        assertEquals("device registration: member jdoe, device device-1\n", registrations.toString());
    }

    @Test
    public void grievtracUrlStartsTheQueryWithLogin() throws Exception {
        // This URL has no query string, unlike memberUrl, so the login parameters must begin with
        // "?".
        String url = memberUrl.replace("index.cfm?zone=member", "grievtrac/index.cfm");
        WebViewActivity activity = open(url, false);
        // A wrong first try must bring the wrong-credentials toast without loading the page.
        logIn(activity, "jdoe", "wrong");
        assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());
        logIn(activity, "jdoe", "union123");
        // No registration id was stored, so deviceID is sent with an empty value.
        String loginUrl = url + "?action=applogin&username=jdoe&password=" + MD5 + "&deviceID=";
        assertEquals(loginUrl, loaded(activity));
        // A second activity loads the login URL at once with no dialog, which shows that the
        // successful dialog login stored the credentials.
        assertEquals(loginUrl, loaded(open(url, false)));
    }

    @Test
    public void dialogLogsInWithRightCredentials() throws Exception {
        WebViewActivity activity = open(memberUrl, false);
        logIn(activity, "jdoe", "union123");
        // A successful dialog login stores the plain username and password, not the hash.
        assertEquals("jdoe", prefs.getString("username", ""));
        assertEquals("union123", prefs.getString("password", ""));
        // Worked result: the same member URL as with saved credentials, but with an empty deviceID
        // because none was stored.
        assertEquals(memberUrl + "&action=applogin&username=jdoe&password=" + MD5 + "&deviceID=", loaded(activity));
    }

    @Test
    public void wrongCredentialsAskAgainThenOpenForgotPasswordPage() throws Exception {
        WebViewActivity activity = open(memberUrl, false);
        AlertDialog first = logIn(activity, "jdoe", "wrong");
        assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());
        // After a wrong answer a new dialog is shown rather than the first one being reused.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        logIn(activity, "jdoe", "wrong again");
        // A second wrong answer sends the web view to the forgot-password page.
        assertEquals(Screen.getForgotPasswordUrl(), loaded(activity));
        // Failed logins leave the stored username empty.
        assertEquals("", prefs.getString("username", ""));
    }

    @Test
    public void unansweredLoginAsksAgainAndCancelCloses() throws Exception {
        // Stopping the server before the activity opens makes the login request fail, which tests
        // the no-answer path rather than the wrong-password path.
        portal.stop(0);
        WebViewActivity activity = open(memberUrl, false);
        AlertDialog first = logIn(activity, "jdoe", "union123");
        // A failed request gives a different toast than rejected credentials, and it still offers
        // a new dialog.
        assertEquals("Could not authenticate. Please try again.", ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        // Cancel on the repeated dialog is expected to close the activity.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scrapSavesEmergencyNumberAndFinishesOk() throws Exception {
        saveCredentials();
        // Replacing "index" gives a path containing "emergency", for which the portal answers with
        // the emergency number instead of the member page.
        WebViewActivity activity = open(memberUrl.replace("index", "emergency"), true);
        await(activity::isFinishing);
        // The number comes from members.properties and is expected to be taken from the returned
        // page and saved.
        assertEquals("1-800-555-0142", prefs.getString("emergencyContactNumber", ""));
        // A scrap run is expected to end by itself with RESULT_OK once the number is saved.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void scrapWithoutCredentialsAsksFirst() throws Exception {
        WebViewActivity activity = open(memberUrl.replace("index", "emergency"), true);
        // Without stored credentials the scrap run must show the dialog first, and only after that
        // login does the number get saved.
        logIn(activity, "jdoe", "union123");
        await(activity::isFinishing);
        assertEquals("1-800-555-0142", prefs.getString("emergencyContactNumber", ""));
    }
}
