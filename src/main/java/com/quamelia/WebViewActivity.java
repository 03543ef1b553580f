/*
 * Shows a web page inside a WebView, taking the title, address, "protected" flag and optional
 * "scrap" key from the launching intent's extras. For protected pages it appends an applogin query
 * string built from saved credentials, or first asks for them and checks them on a background
 * thread. Link taps are routed to mail, dialer, document viewer or external-app intents.
 * Background threads report back through the handler's message codes, and the handler drives the
 * next step: reload with credentials, re-prompt, or finish. A scrape mode instead reads an
 * emergency number from the page's first heading, saves it and returns RESULT_OK.
 */
package com.quamelia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;
import com.quamelia.entity.Screen;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class WebViewActivity extends BasicActivity {

    /**
     * Request code passed to startActivityForResult by the file chooser, so onActivityResult can
     * tell its own result from others.
     */
    final public static int INPUT_FILE_REQUEST_CODE = 1;
    private static final String TAG = "WebViewActivity";
    @BindView(R.id.webview)
    WebView webview;
    @BindView(R.id.pBar)
    ProgressBar pBar;
    /**
     * Pending WebView file-chooser callback; it must receive exactly one value (URIs or null) and
     * is then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Used only as a fallback in onActivityResult when a successful result carries no data intent.
     */
    private String mCameraPhotoPath;
    /**
     * Base address from the extras; reassigned by the PDF/DOC rewrite, the credential query in
     * onCreate and the forgot-password redirect, so later readers see whichever happened last.
     */
    private String url;
    /**
     * Count of failed logins in this activity instance; authenticationFailed uses it to switch to
     * the forgot-password page.
     */
    private int nbrAttempts;
    /**
     * Set from the mere presence of the "scrap" extra; its value is never read.
     */
    private boolean shouldScrapForPhone;
    /**
     * Registration id read once from preferences in onCreate; setRegid passes it to OneSignal when
     * non-empty.
     */
    private String regID;
    /**
     * The field initializer runs on the main thread, so this Handler is bound to the main looper
     * and background threads can post UI work to it. Codes: 1 login accepted, 2 login rejected, 3
     * no response, 100 number scraped, 200 scrape failed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every result ends a background operation, so the spinner is hidden before the code
            // is dispatched.
            pBar.setVisibility(View.GONE);
            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            } else if (msg.what == 100) {
                phoneNumberScraped();
            } else if (msg.what == 200) {
                Toast.makeText(WebViewActivity.this, "Could not read the emergency number. Please try again.", Toast.LENGTH_LONG).show();
                finish();
            }

        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @TargetApi(11)

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ButterKnife.bind(this);
        // The launching intent must carry extras; getExtras() returns null otherwise, and this
        // line would throw.
        String title = getIntent().getExtras().getString("title");
        url = getIntent().getExtras().getString("url");

        Button backButton = findViewById(R.id.back);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The back button is placed 190 px from the right edge of the display; for example, a 1080
        // px wide screen puts it at x = 890.
        backButton.setX(width - 190);
        if ("hpoa".equalsIgnoreCase("ibewlocal531"))
            backButton.setX(10);
        if ("hpoa".equalsIgnoreCase("BMWED")) {
            backButton.setX(width - 450);
            backButton.setY(90);
        }

        regID = new AppPreferences(this).getRegId();

        boolean isProtected = getIntent().getExtras().getBoolean("protected");
        // Only the key's presence matters; any value, even false, turns on scrap mode.
        if (getIntent().getExtras().containsKey("scrap"))
            shouldScrapForPhone = true;

        getSupportActionBar().setTitle(title);

        WebSettings webSettings = webview.getSettings();
        // Portal pages rely on scripts and DOM storage, so both are enabled before anything is
        // loaded.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setWebChromeClient(new RegistrationWebChromeClient());

        webview.setWebViewClient(new WebViewClient() {

            // The spinner is tied to page load events here, and the handler also hides it when a
            // background check finishes.
            public void onPageFinished(WebView view, String url) {
                pBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            // Returning true tells the WebView the URL was handled here (by an intent or an
            // explicit loadUrl); returning false lets the WebView load it itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto")) {
                    startEmail(url);
                    return true;
                } else if (url.startsWith("tel")) {
                    callPhone(url);
                    return true;
                } else if (url.toLowerCase().endsWith("pdf")) {
                    try {
                        url = "https://drive.google.com/viewerng/viewer?url=" + URLEncoder.encode(url, "UTF-8");
                        Log.i("info", url);
                        view.loadUrl(url);
                        return true;
                    } catch (Exception e) {
                        Crashlytics.log("Error Loading PDF : " + url);
                        return false;
                    }
                } else if (url.toLowerCase().endsWith("docx") || url.toLowerCase().endsWith("doc")) {
                    try {
                        url = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                        view.loadUrl(url);
                        return true;
                    } catch (Exception e) {
                        Crashlytics.log("Error Loading DOCX : " + url);
                        return false;
                    }
                } else if (url.toLowerCase().endsWith("xlsx") || url.toLowerCase().endsWith("xls")) {
                    try {
                        url = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                        view.loadUrl(url);
                        return true;
                    } catch (Exception e) {
                        Crashlytics.log("Error Loading XLSX : " + url);
                        return false;
                    }

                } else if (url.toLowerCase().contains("zoom")) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    webIntent.setPackage("com.android.chrome");
                    try {
                        getApplicationContext().startActivity(webIntent);
                        return true;
                    } catch (ActivityNotFoundException ex) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        webIntent.setPackage(null);
                        getApplicationContext().startActivity(webIntent);
                        // After the package restriction is cleared, any matching app may open the
                        // link; returning false also lets the WebView continue loading it.
                        return false;
                    }

                } else {
                    // Every other link stays in this same WebView.
                    view.loadUrl(url);
                    return true;
                }

            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                String message = "SSL Certificate error.";
                // Only the primary error is reported; any other code keeps the generic "SSL
                // Certificate error." text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " The page can't be opened.";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons cancel the request, so the page is never loaded after a
                        // certificate error; the dialog only explains why.
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            }
        });


        // Protected pages need credentials: if stored ones exist, the login query is built now;
        // otherwise the user is prompted, and loading waits for the background check.
        if (isProtected) {
            if (isCredentialAvailable()) {
                AppPreferences prefs = new AppPreferences(this);
                String username = prefs.getUsername();
                String password = "";
                String deviceID = prefs.getRegId();


                // Each variant appends its own applogin parameters; some send the stored password
                // raw and others the StringUtils.getMD5 value.
                if ("hpoa".equalsIgnoreCase("AMFA")) {
                    password = prefs.getPassword();
                    password = StringUtils.getMD5(password);
                    url += "?action=applogin&username=" + username +
                            "&password=" + password;
                }


                if ("hpoa".equalsIgnoreCase("aeu")) {
                    // In this variant the Drive page is shown only after getMemberInfo confirms
                    // membership; no URL is loaded here.
                    if (url.indexOf("drive.google.com") > 0) {
                        getMemberInfo.execute((Void) null);
                    }

                } else if ("hpoa".equalsIgnoreCase("PIIERS")) {
                    String client;
                    if (title.equals("WSCFF Users")) {
                        client = "wscff";
                        password = prefs.getPassword();
                    } else {
                        client = "other";
                        password = prefs.getPassword();
                        password = StringUtils.getMD5(password);
                    }
                    url += "?action=applogin&username=" + username +
                            "&password=" + password + "&client=" + client;

                } else if ("hpoa".equalsIgnoreCase("ibew8")) {
                    password = prefs.getPassword();
                    url += "&action=applogin&username=" + username +
                            "&password=" + password;
                } else if ("hpoa".equalsIgnoreCase("ibewlocal531")) {
                    // When the URL already holds an "SID=" parameter, the stored SID value is
                    // appended right after it instead of login parameters.
                    if (url.contains("SID=")) {
                        url = url + prefs.getSID();

                    } else {
                        password = prefs.getPassword();
                        url += "&action=applogin&username=" + username.trim() +
                                "&password=" + password +
                                "&deviceID=" + deviceID;
                    }
                } else {
                    // Default login: the stored password goes through StringUtils.getMD5 and the
                    // username is percent-encoded with Uri.encode, so a space becomes "%20".
                    password = prefs.getPassword();
                    password = StringUtils.getMD5(password);
                    // Addresses containing "grievtrac" have no query yet and start one with "?";
                    // all others already have one and continue it with "&".
                    if (url.indexOf("grievtrac") > 0) {
                        url += "?action=applogin&username=" + Uri.encode(username) +
                                "&password=" + password + "&deviceID=" + deviceID;
                    } else {
                        url += "&action=applogin&username=" + Uri.encode(username) +
                                "&password=" + password + "&deviceID=" + deviceID;
                    }
                }


                // In scrap mode the page is fetched with Jsoup rather than shown, and the activity
                // finishes from the handler once the number is read.
                if (shouldScrapForPhone) {
                    scrapForPhone(url);
                } else {
                    // The field must be set before setRegid runs, because its background thread
                    // reads it. An AsyncTask instance can run only once, so each path executes
                    // setRegid at most once.
                    if (url.contains("deviceID")) {
                        authenticatedUrlforOneSignal = url;
                        setRegid.execute();
                    }
                    webview.loadUrl(url);
                }

            } else {

                promptForCredentials();
            }
        } else {
            // Unprotected links get the same viewer rewrite, but the suffix checks here are
            // case-sensitive variants, not a lowercase comparison.
            if (url.endsWith("pdf") || url.endsWith("PDF") || url.endsWith("Pdf")) {
                try {
                    url = "https://drive.google.com/viewerng/viewer?url=" + URLEncoder.encode(url, "UTF-8");
                } catch (Exception e) {
                    Crashlytics.log("Error Loading PDF : " + url);
                    e.printStackTrace();
                }
            }
            if (url.endsWith("docx") || url.endsWith("Docx") || url.endsWith("doc")) {
                try {
                    url = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                } catch (Exception e) {
                    Crashlytics.log("Error Loading PDF : " + url);
                    e.printStackTrace();
                }
            }


            webview.loadUrl(url);
            // Zoom controls are switched on only for unprotected pages.
            webview.getSettings().setBuiltInZoomControls(true);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the file chooser are handled here, and only while a callback is still
        // waiting; anything else goes to the superclass.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Stays null when the user cancels or nothing usable comes back, and null tells the
        // WebView the selection was empty.
        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                // No data returned: fall back to the camera photo path, if any
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        // The callback is cleared after use so it cannot be answered twice, which would break the
        // next file chooser.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    /**
     * Non-cancelable dialog: OK starts the background credential check, and Cancel closes the
     * activity, so the user cannot reach the page without trying to log in.
     */
    private void promptForCredentials() {
        final AppPreferences prefs = new AppPreferences(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Members Only Area");
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = factory.inflate(R.layout.dialog_credentials, null);
        alert.setView(dialogView);
        final EditText etUsername = dialogView.findViewById(R.id.etUsername);
        final EditText etPassword = dialogView.findViewById(R.id.etPassword);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String deviceID = prefs.getRegId();
                // The raw typed password is passed on; checkForAuthentication does any hashing
                // itself when it builds the URL.
                checkForAuthentication(etUsername.getText().toString(), etPassword.getText().toString(), deviceID);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * Builds the same login query as onCreate, but from the given credentials, and loads it or
     * scrapes it. It runs after a successful check, once the credentials have been saved to
     * preferences.
     */
    private void tryLoadingUrl(String username, String password) {
        AppPreferences prefs = new AppPreferences(this);
        String loginUrl;
        if ("hpoa".equalsIgnoreCase("PIIERS")) {
            String client;
            if (getIntent().getExtras().getString("title").equals("WSCFF Users")) {
                client = "wscff";
            } else {
                client = "other";
                password = StringUtils.getMD5(password);
            }
            loginUrl = url + "?action=applogin&username=" + username.trim() +
                    "&password=" + password.trim() + "&client=" + client.trim();
        } else if ("hpoa".equalsIgnoreCase("ibew8")) {
            loginUrl = url + "&action=applogin&username=" + username.trim() +
                    "&password=" + password.trim();
        } else if ("hpoa".equalsIgnoreCase("ibewlocal531")) {
            if (url.contains("SID=")) {
                loginUrl = url + prefs.getSID();

            } else {

                loginUrl = url + "&action=applogin&username=" + username.trim() +
                        "&password=" + password.trim();
            }
        } else {
            // Hashes the password even though it came from preferences, matching the hashed form
            // onCreate sends for stored credentials.
            password = StringUtils.getMD5(password);
            String deviceID = prefs.getRegId();
            // Same "?" versus "&" rule as onCreate: for a URL containing "grievtrac" the query
            // starts here.
            loginUrl = url + (url.indexOf("grievtrac") > 0 ? "?" : "&") + "action=applogin&username=" + Uri.encode(username.trim()) +
                    "&password=" + password.trim() + "&deviceID=" + deviceID;
        }

        // Same branching as in onCreate: scrape the page, or register the device with OneSignal
        // when the URL carries deviceID and then load the page.
        if (shouldScrapForPhone) {
            scrapForPhone(loginUrl);
        } else {
            if (loginUrl.contains("deviceID")) {
                authenticatedUrlforOneSignal = loginUrl;
                setRegid.execute();
            }

            webview.loadUrl(loginUrl);
        }

    }

    /**
     * Shows the spinner and checks the typed credentials on a worker thread, because the network
     * call may not run on the main thread. The result comes back only as a handler message.
     */
    private void checkForAuthentication(final String username, final String password, final String deviceID) {
        pBar.setVisibility(View.VISIBLE);
        final AppPreferences prefs = new AppPreferences(this);

        new Thread() {
            public void run() {
                super.run();
                String urlToSend = "";
                if ("hpoa".equalsIgnoreCase("PIIERS")) {
                    if (getIntent().getExtras().getString("title").equals("WSCFF Users")) {
                        urlToSend = url + "?action=applogin&username=" + username.trim() +
                                "&password=" + password.trim() + "&client=wscff";
                    } else {
                        urlToSend = url + "?action=applogin&username=" + username +
                                "&password=" + StringUtils.getMD5(password) + "&client=" + "other";
                    }
                } else if ("hpoa".equalsIgnoreCase("ibew8")) {
                    urlToSend = url + "&action=applogin&username=" + username.trim() +
                            "&password=" + password.trim() +
                            "&deviceID=" + deviceID;
                } else if ("hpoa".equalsIgnoreCase("ibewlocal531")) {
                    urlToSend = url + "&action=applogin&username=" + username.trim() +
                            "&password=" + password.trim() +
                            "&deviceID=" + deviceID;
                    // Builds a separate request whose response body SIDFetch stores as the session
                    // id.
                    String url2 = "https://www.local-portal.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() +
                            "&password=" + password.trim();

                    SIDFetch.execute(url2);
                    if (url.contains("SID=")) {
                        urlToSend = url + prefs.getSID();

                    }
                } else {
                    String md5 = StringUtils.getMD5(password);
                    urlToSend = url + (url.indexOf("grievtrac") > 0 ? "?" : "&") + "action=applogin&username=" + Uri.encode(username.trim()) +
                            "&password=" + md5.trim() + "&deviceID=" + deviceID;
                }

                // Blocking GET whose body is scanned for the portal's error markup; a null result
                // means the request produced no response.
                String response = NetUtils.executeGetRequest(urlToSend);

                String strIncorrect = Screen.getIncorrectText();
                // When Screen supplies no rejection text, a default marker is used; most variants
                // look for the bold-tagged "<b>Incorrect".
                if (strIncorrect.length() < 1) {
                    if ("hpoa".equalsIgnoreCase("dcsea") || "hpoa".equalsIgnoreCase("tcslea")) {
                        strIncorrect = "Incorrect";

                    } else {

                        strIncorrect = "<b>Incorrect";
                    }
                }


                // Nested ifs without braces: the first else belongs to the inner test (page
                // without the error), and the final else to the null check. A rejection needs both
                // "errortext" and the marker, so a page with only one of them counts as success.
                if (response != null) if (response.contains("errortext") &&
                        (response.contains(strIncorrect))) {
                    handler.sendEmptyMessage(2);


                } else {
                    // Credentials are saved before message 1 is sent, because authenticationOK
                    // reads them back from preferences.
                    AppPreferences prefs = new AppPreferences(getApplicationContext());
                    prefs.updateUsernamePassword(username, password);
                    handler.sendEmptyMessage(1);
                }

                else {
                    // A null response counts as a connection problem, not wrong credentials, so
                    // the attempt counter is left alone.
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread through the handler and rebuilds the login URL from the credentials
     * just stored.
     */
    private void authenticationOK() {
        AppPreferences prefs = new AppPreferences(this);
        tryLoadingUrl(prefs.getUsername(), prefs.getPassword());
    }

    private void authenticationFailed() {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        // The first failure gives one more prompt (count 1); the second and later (count 2 or
        // more) send the user to the forgot-password page and make it the new base url.
        nbrAttempts++;
        if (nbrAttempts > 1) {
            url = Screen.getForgotPasswordUrl();
            webview.loadUrl(url);
        } else {
            promptForCredentials();
        }
    }

    /**
     * Network failure: the user is simply asked again, with no limit on attempts.
     */
    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private void startEmail(String url) {
        try {
            // ACTION_SENDTO with the mailto URI opens an email composer; if no app handles it,
            // startActivity throws and a toast is shown instead.
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no email client found", Toast.LENGTH_LONG).show();
        }
    }

    private void callPhone(String url) {
        try {
            // ACTION_DIAL only fills in the number in the dialer; the user still has to place the
            // call.
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no dialer application found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * BasicActivity hooks: this screen takes no setup data, reports its data as present and names
     * no background file.
     */
    @Override
    protected void setupData(String result) {
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // The system back key first walks back through the WebView's history and leaves the
        // activity only when there is none left.
        if (webview.canGoBack()) {
            webview.goBack();
        } else
            super.onBackPressed();
    }

    /**
     * Runs on its own thread because Jsoup.connect().get() blocks on the network; any failure,
     * including a page with no h1, ends in message 200.
     */
    private void scrapForPhone(final String url) {
        new Thread() {
            public void run() {
                super.run();
                Document doc = null;
                try {
                    doc = Jsoup.connect(url).get();
                    Elements headings = doc.select("h1");
                    // Takes the inner HTML of the first h1. Elements is a list, so an empty
                    // selection throws here and the number is never saved.
                    String response = headings.get(0).html();
                    AppPreferences prefs = new AppPreferences(WebViewActivity.this);
                    // Drops the first four characters, the length of "Tel:"; for example,
                    // "Tel:12345" is saved as "12345". A shorter heading throws and leads to
                    // message 200.
                    prefs.setEmergencyContactNumber(response.substring("Tel:".length()));
                    handler.sendEmptyMessage(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(200);
                }
            }
        }.start();
    }

    private void phoneNumberScraped() {
        // RESULT_OK tells the caller the number is now in preferences.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * View-click handler: steps back through the WebView history, otherwise finishes directly
     * without going through onBackPressed.
     */
    public void onBack(View view) {
        if (webview.canGoBack()) {
            webview.goBack();
        } else
            finish();
    }

    private void memberInfoReceived(String result) {
        // The result kept by getMemberInfo starts with '|', so a match can never be at index 0 and
        // "> 0" accepts any occurrence of "executive", in any case.
        if (result.toLowerCase().indexOf("executive") > 0) {
            webview.loadUrl(url);
        } else {
            Toast.makeText(this, "Sorry, Only Members of the Executive Board can access the Google Drive.", Toast.LENGTH_LONG).show();
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            String password = prefs.getPassword();
            // Users who are not on the executive board are sent to the member main page, logged in
            // with the stored username and hashed password.
            webview.loadUrl(String.format("https://www.union-portal.example/index_app.cfm/zone=/quamelia/member_main.cfm?action=applogin&username=%s&password=%s",
                    prefs.getUsername(), StringUtils.getMD5(password)));
        }
    }

    /**
     * Field-held AsyncTask, so it can run only once per activity. It fetches the user record and
     * keeps the text from the last '|' on, delimiter included, for memberInfoReceived.
     */
    private AsyncTask<Void, Void, String> getMemberInfo = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            String password = prefs.getPassword();
            String url = String.format("https://www.union-portal.example/app/user.cfm?action=applogin&username=%s&password=%s",
                    prefs.getUsername(), StringUtils.getMD5(password));
            String result = NetUtils.executeGetRequest(url);
            // For example, a body ending in "...|Executive" yields "|Executive".
            result = result.substring(result.lastIndexOf('|'));
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            memberInfoReceived(result);
        }
    };


    /**
     * Lets page file inputs open a system picker for images and feeds the picked URI back through
     * onActivityResult.
     */
    private class RegistrationWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (mFilePathCallback != null) {
                // A callback still pending from an earlier chooser is answered with null first,
                // because WebView expects every callback to get a value.
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            // No extra intents are offered, so the chooser lists only apps that provide openable
            // image content.
            intentArray = new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            // Returning true means the chooser was started and mFilePathCallback will be answered
            // later.
            return true;
        }

    }

    /**
     * Field-held AsyncTask that requests authenticatedUrlforOneSignal so the server sees the
     * device id, then links this device to regID in OneSignal. Any exception returns null and
     * nothing else happens.
     */
    private AsyncTask<Void, Void, String> setRegid = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                // Reads the public field at run time, so callers must set it before execute().
                Request getRequest = new Request.Builder().url(authenticatedUrlforOneSignal).build();
                Response response = client.newCall(getRequest).execute();
                // Only the side effect of the request matters; the response is closed without
                // being read.
                response.close();
                // Both checks test for a non-empty id; an empty regID skips OneSignal.
                if (regID.length() > 0 && !regID.isEmpty()) {
                    OneSignal.setExternalUserId(regID);
                }
                return authenticatedUrlforOneSignal;
            } catch (Exception e) {
                return null;
            }


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    };
    /**
     * URL with login and deviceID parameters; set just before setRegid runs, and read by it on its
     * worker thread.
     */
    public String authenticatedUrlforOneSignal;
    /**
     * Fetches the URL given as its one parameter and stores the response body as the SID; later
     * logins append that value to URLs containing "SID=". It returns null on success and on
     * failure alike.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... params) {
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            String responseString = null;
            try {
                OkHttpClient client = new OkHttpClient();
                Request getRequest = new Request.Builder().url(params[0]).build();
                Response response = client.newCall(getRequest).execute();
                // The whole body is taken as the SID, with no trimming or parsing.
                responseString = response.body().string();
                prefs.setSID(responseString);
                getSupportActionBar().setSubtitle("SID: " + responseString);

            } catch (Exception e) {
                return null;
            }


            return null;
        }

    };

}
