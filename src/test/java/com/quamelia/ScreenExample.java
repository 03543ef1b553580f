/*
 * Builds the same intent the app would, then answers each credentials dialog that is still showing
 * with the next password from the list and taps an optional link. It then waits until the
 * activity's own threads and the AsyncTask pool are idle and runs the main looper once more. Last,
 * it prints the action-bar title, the last loaded URL, the latest toast, any open dialog, the next
 * started intent and the finish state with the saved emergency number, and writes the dialog and
 * the screen as PNG files under target.
 */
package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens WebViewActivity as the rest of the app would, from -Dtitle, -Durl, -Dprotected=true and -Dscrap;
 * -Dusername and -Dpassword (comma-separated tries) answer the credentials dialog, -Dlink is tapped.
 * Left out of the test run: mvn -q test -Dtest=ScreenExample -Durl=... (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenExample {

    @Test
    public void open() throws Exception {
        // A missing title becomes an empty string, but url has no default, so it must be given.
        Intent intent = new Intent().putExtra("title", System.getProperty("title", "")).putExtra("url", System.getProperty("url"));
        // Boolean.getBoolean is true only when the property is exactly "true", case-insensitive;
        // any other value or no property gives false.
        intent.putExtra("protected", Boolean.getBoolean("protected"));
        // The scrap extra is added whenever the property is present, whatever its value.
        if (System.getProperty("scrap") != null) {
            intent.putExtra("scrap", true);
        }
        WebViewActivity activity = WebViewActivityTest.start(intent);
        // Splitting an empty string yields one empty element, so the arrays are never empty; the
        // loop therefore also checks that the password property exists before trying any login.
        String[] usernames = System.getProperty("username", "").split(",");
        String[] passwords = System.getProperty("password", "").split(",");
        for (int i = 0; i < passwords.length && System.getProperty("password") != null; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Stops early once no dialog is showing, for example after a successful login, so
            // spare passwords are ignored.
            if (dialog == null || !dialog.isShowing()) {
                break;
            }
            // When there are fewer usernames than passwords, the last username is reused:
            // -Dusername=jdoe -Dpassword=wrong,union123 tries jdoe twice, because at i = 1
            // Math.min(1, 0) gives index 0.
            MembersAreaTest.logIn(activity, usernames[Math.min(i, usernames.length - 1)], passwords[i]);
        }
        if (System.getProperty("link") != null) {
            // Calls the web view client directly as if the link had been tapped, so the activity's
            // link handling runs.
            shadowOf(activity.webview).getWebViewClient().shouldOverrideUrlLoading(activity.webview, System.getProperty("link"));
        }
        // Waits until no background work remains, using the same ten-second limit as the tests.
        MembersAreaTest.await(() -> !busy());
        // One more idle runs the results that the finished background work posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("title:    " + activity.getSupportActionBar().getTitle());
        System.out.println("loaded:   " + shadowOf(activity.webview).getLastLoadedUrl());
        System.out.println("toast:    " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:   " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
            save(dialog.getWindow().getDecorView(), "dialog.png");
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Some links are started from the application context instead of the activity, so the
        // application is checked as well when the activity started nothing.
        started = started != null ? started : shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("started:  " + (started == null ? null : started.toUri(0)));
        System.out.println("finished: " + activity.isFinishing() + ", result " + shadowOf(activity).getResultCode()
                + ", emergency number " + activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getString("emergencyContactNumber", ""));
        save(activity.getWindow().getDecorView(), "screen.png");
    }

    /** Whether the activity's own threads or its AsyncTasks are still at work. */
    private static boolean busy() {
        // The cast is needed because the executor is declared as a plain Executor, and only
        // ThreadPoolExecutor can report running tasks and queued work.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getName().startsWith(WebViewActivity.class.getName()));
    }

    private static void save(View view, String name) throws IOException {
        // The bitmap takes the view's laid-out size; Bitmap.createBitmap rejects a width or height
        // of zero, so a view that was never laid out cannot be saved.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file goes into the build's target directory, which must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved:    target/" + name);
    }
}
