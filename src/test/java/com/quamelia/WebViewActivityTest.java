/*
 * Tests WebViewActivity on public pages through the web view's shadow: the title and the first
 * load, how document links are rewritten to online viewers, how tapped links are routed, SSL error
 * dialogs, the image file chooser, back navigation and the progress bar. Hooks on the web view and
 * chrome clients are called directly to stand for page events. Results are read from the shadow's
 * last loaded URL, started intents, dialogs and toasts. The start and loaded helpers are shared
 * with the other test classes in this package.
 */
package com.quamelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * A plain page without a document extension, so it is loaded as it is.
     */
    private static final String PAGE = "http://127.0.0.1/index.cfm?zone=news";

    static WebViewActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the first load has
        // already happened when the activity is returned.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebViewActivity startPublic(String url) {
        // No "protected" extra is given, so no credentials dialog is expected.
        return start(new Intent().putExtra("title", "News").putExtra("url", url));
    }

    private static WebViewClient client(WebViewActivity activity) {
        return shadowOf(activity.webview).getWebViewClient();
    }

    static String loaded(WebViewActivity activity) {
        // The shadow records the last URL given to the web view, whether loaded first or after a
        // tapped link.
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    @Test
    public void publicPageShowsTitleAndLoadsUrlWithZoom() {
        WebViewActivity activity = startPublic(PAGE);
        assertEquals("News", activity.getSupportActionBar().getTitle());
        assertEquals(PAGE, loaded(activity));
        assertTrue(activity.webview.getSettings().getBuiltInZoomControls());
    }

    @Test
    public void documentsOpenThroughGoogleViewers() {
        assertEquals("https://drive.google.com/viewerng/viewer?url=http%3A%2F%2F127.0.0.1%2Fa.PDF",
                loaded(startPublic("http://127.0.0.1/a.PDF")));
        WebViewActivity activity = startPublic("http://127.0.0.1/b.Docx");
        // Word and similar files go to the Docs viewer instead, with embedded=true placed before
        // the encoded address.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=http%3A%2F%2F127.0.0.1%2Fb.Docx", loaded(activity));

        // Tapped links are expected to be rewritten exactly as the first page was.
        client(activity).shouldOverrideUrlLoading(activity.webview, "http://127.0.0.1/c.pdf");
        assertEquals("https://drive.google.com/viewerng/viewer?url=http%3A%2F%2F127.0.0.1%2Fc.pdf", loaded(activity));
        client(activity).shouldOverrideUrlLoading(activity.webview, "http://127.0.0.1/d.doc");
        assertEquals("https://docs.google.com/viewer?embedded=true&url=http%3A%2F%2F127.0.0.1%2Fd.doc", loaded(activity));
        client(activity).shouldOverrideUrlLoading(activity.webview, "http://127.0.0.1/e.xlsx");
        assertEquals("https://docs.google.com/viewer?embedded=true&url=http%3A%2F%2F127.0.0.1%2Fe.xlsx", loaded(activity));
    }

    @Test
    public void tappedLinkLoadsInWebView() {
        WebViewActivity activity = startPublic(PAGE);
        // Returning true means the activity handles the link itself, and here it loads the link in
        // the same web view.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webview, "http://127.0.0.1/other.cfm"));
        assertEquals("http://127.0.0.1/other.cfm", loaded(activity));
    }

    @Test
    public void tappedMailTelAndZoomLinksLeaveTheApp() {
        WebViewActivity activity = startPublic(PAGE);
        WebViewClient client = client(activity);

        client.shouldOverrideUrlLoading(activity.webview, "tel:5550100");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // A tel: link opens the dialer with the number unchanged rather than calling directly.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // A meeting link is handed to Chrome by package name; it is started from the application
        // context, which is why the flag for a new task is required.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://zoom.us/j/1"));
        Intent chrome = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertTrue((chrome.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // No email app and no Chrome: a toast, and the zoom link goes to any browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The browser accepts only VIEW intents with an https scheme and the default category,
        // matching what a plain link would send.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        client.shouldOverrideUrlLoading(activity.webview, "mailto:office@union.example");
        // No app handles mailto here, so the activity shows a toast instead of failing.
        assertEquals("Sorry, no email client found", ShadowToast.getTextOfLatestToast());
        // With Chrome not installed, the link goes to any browser and the method returns false.
        assertFalse(client.shouldOverrideUrlLoading(activity.webview, "https://zoom.us/j/2"));
        Intent any = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("https://zoom.us/j/2", any.getDataString());
        // No package is set, so the system chooses among all matching browsers.
        assertNull(any.getPackage());
    }

    private static SslErrorHandler handler(final StringBuilder calls) {
        // Records which of proceed or cancel the activity calls, so the test can see the load
        // decision.
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.append("proceed");
            }

            @Override
            public void cancel() {
                calls.append("cancel");
            }
        };
    }

    @Test
    public void sslErrorNamesTheKindAndCancelsTheLoad() {
        WebViewActivity activity = startPublic(PAGE);
        StringBuilder calls = new StringBuilder();

        client(activity).onReceivedSslError(activity.webview, handler(calls), new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, PAGE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SSL Certificate Error", shadowOf(dialog).getTitle());
        // The message names the kind of SSL error; SSL_EXPIRED gives the expired-certificate text.
        assertEquals("The certificate has expired. The page can't be opened.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK still cancels the load: the dialog never lets the page proceed.
        assertEquals("cancel", calls.toString());

        calls.setLength(0);
        client(activity).onReceivedSslError(activity.webview, handler(calls), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The certificate authority is not trusted. The page can't be opened.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button also cancels, so neither button leads to proceed.
        assertEquals("cancel", calls.toString());
    }

    @Test
    public void fileInputOpensImageChooserAndHandsBackThePick() {
        WebViewActivity activity = startPublic(PAGE);
        final Uri[][] received = new Uri[2][];
        final int[] calls = {0};
        // Each call stores its value in the next slot and counts itself, so a later null delivery
        // can be told apart from no call at all.
        ValueCallback<Uri[]> callback = value -> received[calls[0]++] = value;

        // Returning true tells the web view that the activity will answer the callback itself.
        assertTrue(shadowOf(activity.webview).getWebChromeClient().onShowFileChooser(activity.webview, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Image Chooser", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps an intent that asks for any image type.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked image comes back as a one-element array holding the URI from the result data.
        assertArrayEquals(new Uri[]{picked}, received[0]);

        shadowOf(activity.webview).getWebChromeClient().onShowFileChooser(activity.webview, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Two calls prove the callback is answered on cancel as well, which the web view needs
        // before it can show the chooser again.
        assertEquals(2, calls[0]);
        // On cancel the callback receives null instead of an empty array.
        assertNull(received[1]);
    }

    private static void visitTwoPages(WebViewActivity activity) {
        // Two history entries give the web view a page to go back to.
        shadowOf(activity.webview).pushEntryToHistory(PAGE);
        shadowOf(activity.webview).pushEntryToHistory("http://127.0.0.1/other.cfm");
    }

    @Test
    public void backGoesBackInHistoryElseCloses() {
        WebViewActivity activity = startPublic(PAGE);
        View back = activity.findViewById(R.id.back);
        // The back button is expected at 190 pixels to the left of the screen's right edge.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels - 190, back.getX(), 0);

        visitTwoPages(activity);
        back.performClick();
        // With history to return to, the button goes back one page and keeps the activity open.
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        back.performClick();
        // Once the first page is reached, the button closes the activity instead.
        assertTrue(activity.isFinishing());

        activity = startPublic(PAGE);
        visitTwoPages(activity);
        // The system back key is expected to follow the same rule as the on-screen button.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressBarShowsWhileLoading() {
        WebViewActivity activity = startPublic(PAGE);
        WebView view = activity.webview;
        client(activity).onPageStarted(view, PAGE, null);
        // The progress bar shows from the start of a page load until the page has finished.
        assertEquals(View.VISIBLE, activity.pBar.getVisibility());
        client(activity).onPageFinished(view, PAGE);
        assertEquals(View.GONE, activity.pBar.getVisibility());
    }
}
