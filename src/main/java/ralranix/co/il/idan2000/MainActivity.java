/*
 * Hosts one WebView that shows a web portal, and rewrites every link the page follows before
 * loading it. It also keeps its own list of visited URLs, which drives the back button. onCreate
 * sets up notifications, the WebView and cookies, then picks the first page: a push-message page,
 * the saved start URL, or the sign-in page. shouldOverrideUrlLoading upgrades some hosts to https,
 * hands other schemes to outside apps, saves member and branch IDs found in query strings, appends
 * MID and BID parameters, and loads the result. The History list, the loadingFinished and redirect
 * flags, and lastURL are shared by that callback, onPageFinished and onBackPressed. Server calls
 * go out through Communication, and their results come back in response().
 */
package ralranix.co.il.idan2000;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ralranix.communication.Communication;
import ralranix.communication.CommunicationProtocol;

/**
 * Implements CommunicationProtocol so that the Communication instance built with this activity as
 * listener can hand results back to response().
 */
public class MainActivity extends Activity implements CommunicationProtocol {
    /**
     * Built in onCreate before any request is sent, and rebuilt on every onResume;
     * shouldOverrideUrlLoading, SendGetBranchLinksIfneeded and MyAsyncTask all send through it.
     */
    protected Communication communication;
    public static String TAG="MainActivity";
    /**
     * Filled from the display metrics in onCreate.
     */
    int height=0;
    int width=0;
    /**
     * Set by clearHistory() and used in onPageFinished, which then wipes the WebView back stack
     * and resets the flag. Waiting until the new page has finished means the clear keeps that new
     * page as the current entry.
     */
    private boolean clearHistory=false;
    /**
     * True when the activity was opened with a push message. With at most one History entry,
     * onBackPressed then reloads the saved start URL once instead of offering to exit.
     */
    private boolean isFromPushNoti=false;
    /**
     * Holds the most recent waiting dialog; createWaitingAlert dismisses each one 1000 ms after
     * showing it.
     */
    private static ProgressDialog pDialog;
    private static boolean isTime=true;
    /**
     * Request code passed with the notification permission request; onRequestPermissionsResult
     * does not branch on it.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 101;

    CookieSyncManager cookieSyncManager;
    WebView webview;
    Handler handler;
    /**
     * The activity's own navigation list, newest URL last. Entries are added by AddUrl or by the
     * start-up loads, and onBackPressed pops them to choose which page to load.
     */
    ArrayList<String> History= new ArrayList<String>();

    /**
     * True while no link load started by shouldOverrideUrlLoading is pending. That method sets it
     * false after loadUrl, and onPageFinished sets it true again unless redirect is set.
     */
    boolean loadingFinished = true;

    /**
     * Set when a new link load starts before the previous one finished. The next onPageFinished
     * then only resets this flag and leaves loadingFinished false, so the later finish counts as
     * the real one.
     */
    boolean redirect = false;

    private int running=0;
    /**
     * URL of the last link load that started while no other load was pending. onPageFinished
     * checks it to decide on a resize and then empties it.
     */
    String lastURL="";

    /**
     * Request the POST_NOTIFICATIONS runtime permission (Android 13+).
     * Call this once, e.g. when the main activity starts.
     */
    public void requestNotificationPermission() {
        // Shows the system prompt only when the permission is not already granted; the answer is
        // delivered to onRequestPermissionsResult with REQUEST_NOTIFICATION_PERMISSION.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only forwards the result to the superclass; nothing here depends on whether the user
        // granted notifications.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Registers the channel that notifications are posted to, under the id from the
     * default_notification_channel_id string resource.
     */
    private void createNotificationChannel() {

    // Create channel to show notifications.
    String channelId  = getString(R.string.default_notification_channel_id);
    String channelName = "Push Notifications";
    int channelImportance;
    // Notification channels exist only from API 26 (O), so on older devices nothing is created.
    // Creating a channel whose id already exists does not add a second one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
// ===== END OF NOTIFICATION ================
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The portrait_only boolean resource decides whether the screen is locked to portrait.
        if (this.getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // ===== NOTIFICATION PERMISSION =================
        requestNotificationPermission();
        // ===============================================
        // ===== NOTIFICATION =================
        createNotificationChannel();
        // ===============================================
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen size in pixels, stored in height and width.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        Log.d(TAG,"onCreate");
        // Created on the UI thread, so runnables that createWaitingAlert posts to it run there; it
        // must exist before any waiting dialog is shown.
        handler= new Handler();
        communication = new Communication(this, this);
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        webview=findViewById(R.id.webView);
        // A token already stored is sent to the server again on every start, through MyAsyncTask.
        if(StaticClass.GetTOKENFromShared(MainActivity.this)!=null){
            //SEND TO SERVER AGAIN
            GetFireBaseToakenAndSendToServerAsync();
        }

        webview.setVerticalScrollBarEnabled(true);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setInitialScale(100);
        // Enabled only on API levels above 21 (LOLLIPOP).
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP)
            WebView.enableSlowWholeDocumentDraw();
        WebView.setWebContentsDebuggingEnabled(true);
        // Kept hidden until the first link load or the first finished page makes it visible.
        webview.setVisibility(View.GONE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webview.getSettings().setDomStorageEnabled(true);
        // Page scripts can call the methods of WebViewJavaScriptInterface marked
        // @JavascriptInterface through the global object named app.
        webview.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.sslError);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted url= "+url);
                //we need to start from save running state
                running = Math.max(running,1); // First request

                // Below API 26 (O), a delayed full-screen resize is also scheduled when each page
                // starts.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                    SetWebViewHeight();

                }
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                // Every path through this method returns true, so the WebView never follows a link
                // by itself. Any page shown afterwards comes from one of the loadUrl calls below,
                // made with the rewritten URL.
                running++;
                Log.d(TAG, "shouldOverrideUrlLoading url= "+url);
                // Four known hosts are moved from http to https by plain substring replacement, so
                // the text is replaced wherever it appears in the URL.
                if(url.contains("http://links.example")){
                    url=url.replace("http://links.example","https://links.example");
                }
                if(url.contains("http://member.app.portal.example/")){
                    url=url.replace("http://member.app.portal.example/","https://member.app.portal.example/");
                }
                if(url.contains("http://admin.portal.example/")){
                    url=url.replace("http://admin.portal.example/","https://admin.portal.example/");
                }
                if(url.contains("http://www.portal.example/")){
                    url=url.replace("http://www.portal.example/","https://www.portal.example/");
                }
                Log.d(TAG, "shouldOverrideUrlLoading AFTER HTTPS url= "+url);
                // Copies both history lists only to write them to the log.
                WebBackForwardList backForwardList=webview.copyBackForwardList();
                Log.e(TAG, "shouldOverrideUrlLoading WebViewHistory= "+backForwardList.getSize());
                Log.e(TAG, "shouldOverrideUrlLoading History= "+History.size());
                Log.e(TAG, "shouldOverrideUrlLoading WebViewHistory getCurrentIndex= "+backForwardList.getCurrentIndex());
                for (int i=0;i<backForwardList.getSize();i++){
                    Log.d(TAG, "shouldOverrideUrlLoading WebViewHistory("+i+")= "+(backForwardList.getItemAtIndex(i).getUrl()));
                }
                for (int i=0;i<History.size();i++){
                    Log.d(TAG, "shouldOverrideUrlLoading history("+i+")= "+History.get(i));
                }

                // Because && binds tighter than ||, a URL goes to an outside app in two cases. The
                // first is any non-http(s) URL that is not a branch social link, for example a
                // tel: or mailto: link. The second is any URL containing the map link pattern,
                // even over https.
                if (!URLUtil.isNetworkUrl(url)&&(!url.toLowerCase().contains("fb://facebookbranches")&&!url.toLowerCase().contains("https://facebookbranches"))||url.toLowerCase().contains("www.waze.com/ul?q=")){
                    Uri uri=Uri.parse(url);
                    try{
                        // ACTION_VIEW throws when no installed app can handle the URI. The catch
                        // then shows a toast and, for three app schemes, opens that app's store
                        // listing instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "אפליקציה לא קיימת במכשיר", Toast.LENGTH_LONG).show();
                        if(url.contains("fb:")){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana"));
                            startActivity(intent);

                        }else if(url.contains("instagram:")){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android"));
                            startActivity(intent);

                        }else if(url.contains("waze:")){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                            startActivity(intent);

                        }
                    }
                    return true;
                }
                else if(url.toLowerCase().contains("fb://facebookbranches")||url.toLowerCase().contains("https://facebookbranches")){
                    if (StaticClass.GetFacebookFromShared(MainActivity.this)!=null) {
                        url = StaticClass.GetFacebookFromShared(MainActivity.this);
                        Log.d(TAG, "facebook url = "+url);
                    }
                }
                else if(url.contains("/Account/DISCONNECTSIMPLY")){
                    pDialog = createWaitingAlert("טוען", MainActivity.this);
                    List<NameValuePair> Args = StaticClass.GetArgsFirebaseToeknToserver(MainActivity.this);
                    communication.sendRequest(Args, Communication.functionSent.POST_REMOVE_FIREBASE_TOKEN);
                    StaticClass.deleteAllShared(MainActivity.this);
                    String encryptedAccount = "";
                    try {
                        // URL-encodes the Base64 text so that '+', '/', '=' and line breaks
                        // survive in the query string.
                        encryptedAccount = URLEncoder.encode(Cryptography_Android.Encrypt(StaticClass.BussinessNum, "password"));
                        webview.loadUrl(StaticClass.WS_URL + StaticClass.SignInRegularActionResult + "?BID=" + encryptedAccount);
                        Log.d(TAG, "clearHistory ");
                        clearHistory();
                        History.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                else if(url.contains("/Account/historySIMPLY")) {
                    Toast.makeText(MainActivity.this, "בקרוב", Toast.LENGTH_LONG).show();
                    return true;
                }else if(url.toLowerCase().endsWith("pdf")&&!url.contains("https://docs.google.com/viewer?")&&!url.contains("https://drive.google.com")){
                    url = "https://docs.google.com/viewer?embedded=true&url=" + url;
                }
                // Runs for a URL carrying MemberID when no member ID is stored yet, or for any URL
                // carrying BranchID. A URL handled here skips the MID and BID appending below.
                if((url.contains("MemberID") && StaticClass.GetMemberIDFromShared(MainActivity.this)==null)||url.contains("BranchID")){
                    Log.d(TAG," if (url.contains('MemberID') && StaticClass.GetMemberIDFromShared(MainActivity.this)==null)");
                    Uri uri = Uri.parse(url);
                    String MemberID="";
                    String branchID="";
                    // MemberID takes precedence: when both parameters are present, only the member
                    // ID is stored. That URL is also saved as the start page, which the next
                    // launch loads through setFirstPageWithHttps.
                    if(uri.getQueryParameter("MemberID")!=null){
                        MemberID = URLEncoder.encode(uri.getQueryParameter("MemberID"));
                        Log.d(TAG, "clearHistory ");
                        view.clearHistory();
                        StaticClass.SetMemberIDFromShared(MainActivity.this,MemberID);
                        StaticClass.SetURLFromShared(MainActivity.this,url);
                        SendGetBranchLinksIfneeded();
                    }
                    else if(uri.getQueryParameter("BranchID")!=null){
                        branchID=URLEncoder.encode(uri.getQueryParameter("BranchID"));
                        StaticClass.SetBranchIDFromShared(MainActivity.this,branchID);
                        SendGetBranchLinksIfneeded();
                    }
                    // Because || has the lowest precedence, the stored token is sent directly when
                    // it is non-empty or when no member ID is stored. Otherwise a fresh send is
                    // queued through MyAsyncTask.
                    if (StaticClass.GetTOKENFromShared(MainActivity.this) != null && !StaticClass.GetTOKENFromShared(MainActivity.this).equals("") || StaticClass.GetMemberIDFromShared(MainActivity.this) == null) {
                        List<NameValuePair> Args = StaticClass.GetArgsFirebaseToeknToserver(MainActivity.this);
                        communication.sendRequest(Args, Communication.functionSent.POST_FIREBASE_TOKEN);
                    } else {
                        Log.d(TAG, "GetTOKENFromShared is empty try to get it again");
                        GetFireBaseToakenAndSendToServerAsync();
                    }
                    // History restarts here: it is emptied, the WebView back stack is set to be
                    // cleared when the page finishes, and this URL becomes the only entry added
                    // below.
                    History.clear();
                    Log.d(TAG, "clearHistory ");
                    clearHistory();
                    if(History.size()>0) {
                        if (!History.get(History.size() - 1).replace("/","").equals(url.replace("/",""))) {
                            AddUrl(url);
                        }
                    }
                    else if(History.size()>0) {
                        if (!History.get(History.size() - 1).replace("/","").equals(url.replace("/",""))) {
                            AddUrl(url);
                        }
                    }
                    else
                        AddUrl(url);
                }
                else {
                    //APPEND MEMBER ID TO URL
                    if(StaticClass.GetMemberIDFromShared(MainActivity.this)!=null) {
                        if ((url.contains(StaticClass.SERVER) || url.contains(StaticClass.SERVEROLD) || url.contains(StaticClass.AppServiceServer)|| url.contains(StaticClass.SimplyAdminServer)|| url.contains("links.example")) && !url.contains("MID=")) {
                            if (url.contains("?")) {
                                url += "&MID=" + StaticClass.GetMemberIDFromShared(MainActivity.this);
                            } else {
                                url += "?MID=" + StaticClass.GetMemberIDFromShared(MainActivity.this);
                            }
                        }
                    }
                    // The stored branch ID is appended as BID exactly as it was stored, which is
                    // already URL-encoded. Without a stored branch ID, the encrypted business
                    // number is used. If encryption throws, encryptedAccount stays null and no BID
                    // is added.
                    if ((url.contains(StaticClass.SERVER) || url.contains(StaticClass.SERVEROLD) || url.contains(StaticClass.SimplyAdminServer))  && !url.contains("BID=")) {

                        String encryptedAccount = null;
                        String branchIDtmp=null;
                        try {
                            if(StaticClass.GetBranchIDFromShared(MainActivity.this)!=null)
                                branchIDtmp=StaticClass.GetBranchIDFromShared(MainActivity.this);
                            if(branchIDtmp==null)
                                encryptedAccount = URLEncoder.encode(Cryptography_Android.Encrypt(StaticClass.BussinessNum, "password"));
                            else
                                encryptedAccount=branchIDtmp;

                        } catch (Exception e) {
                        }
                        if (encryptedAccount != null) {
                            if (url.contains("?"))
                                url += "&BID=" + encryptedAccount;
                            else
                                url += "?BID=" + encryptedAccount;
                        }
                    }
                }
                if(!url.equals("")) {
                    // The waiting dialog closes by itself after 1000 ms, whether or not the page
                    // has finished.
                    pDialog = createWaitingAlert("טוען", MainActivity.this);
                    try {
                        Log.d(TAG, "LOADING URL TO WEBVIEW= "+url);
                        // The layout goes back to wrap-content for the new load; SetWebViewHeight
                        // later restores the full-screen size.
                        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        view.loadUrl(url);
                        if (!url.toLowerCase().contains("us.links.example") && ((url.toLowerCase().contains("www.waze.com")&&url.toLowerCase().contains("livemap")) || !url.toLowerCase().contains("www.waze.com")) && !url.toLowerCase().contains("deeplink.example")&&!url.toLowerCase().contains("https://wa.me/")&&!url.toLowerCase().contains("https://api.whatsapp.com")) {
                            if (History.size() > 0) {
                                String tmp_url = url.replace("/", "");
                                String last_element_in_history = History.get(History.size() - 1).replace("/", "");
                                if (!last_element_in_history.equals(tmp_url)&&!last_element_in_history.replace("https","http").equals(tmp_url)&&!last_element_in_history.replace("http","https").equals(tmp_url))
                                    AddUrl(url);

                            } else
                                AddUrl(url);
                        }
                        view.setVisibility(View.VISIBLE);
                        // If the previous load has not finished, this one is marked as a redirect.
                        // Otherwise it becomes lastURL.
                        if(!loadingFinished) {
                            redirect = true;
                        }else{
                            lastURL=url;
                        }
                        loadingFinished = false;
                    } catch (Exception e) {
                        Log.d(TAG, "Exception override url=" + e.getMessage());
                        // If loading throws, the WebView steps back one page when it can.
                        if(MainActivity.this.webview.canGoBack())
                            MainActivity.this.webview.goBack();
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "onPageFinished url=" + url);
                Log.e(TAG, "onPageFinished lastURL=" + lastURL);
                // Example order: load A, then load B before A finishes. A's finish only clears
                // redirect, and B's finish sets loadingFinished and runs the visible-page branch.
                if(!redirect){
                    loadingFinished = true;
                }
                view.bringToFront();
                if(loadingFinished && !redirect){
                    view.setVisibility(View.VISIBLE);
                    // A resize is scheduled when lastURL is a non-empty network URL that is not on
                    // a deep-link or redirect host. lastURL is emptied at the same time, so only
                    // the first finish after that load takes this branch.
                    if (((History.size() > 0 && History.get(History.size() - 1) != lastURL) || History.size()==0) && lastURL != "" && !lastURL.contains("deeplink.example") && !lastURL.contains("us.links.example") && (lastURL.contains("http") || lastURL.contains("https")) && URLUtil.isNetworkUrl(lastURL)) {
                        lastURL = "";
                        SetWebViewHeight();

                    } else if (lastURL == "" && loadingFinished && !redirect) {
                        Log.e(TAG, "onPageFinished Found web page will try to scrol to top url=" + url);
                        SetWebViewHeight();
                    }
                }
                else{
                    redirect = false;
                    Log.e(TAG, "onPageFinished NOT Found web page will NOT try to scrollcrol to top url=" + url);
                }

                // Runs the history clear requested by clearHistory() now that the new page is
                // current.
                if(clearHistory){
                    Log.d(TAG, "Onpagefinish clearHistory ACTUAL now");
                    clearHistory=false;
                    view.clearHistory();
                }
                WebBackForwardList backForwardList=webview.copyBackForwardList();
                Log.e(TAG, "onPageFinished WebViewHistory= "+backForwardList.getSize());
                Log.e(TAG, "onPageFinished History= "+History.size());
                Log.e(TAG, "onPageFinished WebViewHistory getCurrentIndex= "+backForwardList.getCurrentIndex());
                for (int i=0;i<backForwardList.getSize();i++){
                    Log.d(TAG, "onPageFinished WebViewHistory("+i+")= "+(backForwardList.getItemAtIndex(i).getUrl()));
                }
                for (int i=0;i<History.size();i++){
                    Log.d(TAG, "onPageFinished history("+i+")= "+History.get(i));
                }
                super.onPageFinished(view, url);
                // Every finished page schedules one more full-screen resize 1000 ms later, in
                // addition to any scheduled above.
                SetWebViewHeight();

            }

        });

        // Cookies are accepted, including third-party cookies for this WebView, and
        // CookieSyncManager is started so stored cookies are synced.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieSyncManager = CookieSyncManager.createInstance(webview.getContext());

        cookieManager.setAcceptCookie(true);
        cookieSyncManager.sync();

        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webview.setScrollbarFadingEnabled(true);

        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        cookieManager.setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        // Turns on hardware acceleration for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Opened from a notification: the business number and the message are each encrypted,
        // URL-encoded and passed to GeneralPage. The extra is removed afterwards so that onResume,
        // which runs right after onCreate, does not load the same page again. If encryption
        // throws, nothing is loaded.
        if(getIntent()!= null && getIntent().hasExtra(StaticClass.PushMessage)) {
            Log.d(TAG,"PUSH INTENT getIntent().hasExtra(StaticClass.PushMessage)");
            isFromPushNoti=true;
            try {
                String encryptedAccount = URLEncoder.encode(Cryptography_Android.Encrypt(StaticClass.BussinessNum, "password"));
                String encMessage=URLEncoder.encode(Cryptography_Android.Encrypt(getIntent().getStringExtra(StaticClass.PushMessage), "password"));
                webview.loadUrl(StaticClass.WS_URL + "GeneralPage?BID="+encryptedAccount+"&message="+encMessage);
                SetWebViewHeight();
                getIntent().removeExtra(StaticClass.PushMessage);
            }
            catch (Exception e){}
        }
        else if(StaticClass.GetURLFromShared(this)!=null&&StaticClass.GetMemberIDFromShared(this)!=null){
            setFirstPageWithHttps();

            Log.d(TAG,"NO PUSH MESSAGE START REGULAR ");
        }
        else {
            // First run: the sign-in page with the encrypted business number. It is added to
            // History directly, without AddUrl's checks.
            try {
                String encryptedAccount = URLEncoder.encode(Cryptography_Android.Encrypt(StaticClass.BussinessNum, "password"));
                webview.loadUrl(StaticClass.WS_URL+StaticClass.SignInRegularActionResult+"?bid="+encryptedAccount);
                History.add(StaticClass.WS_URL+StaticClass.SignInRegularActionResult+"?bid="+encryptedAccount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    private void AddUrl(String url){
        if(!History.contains(url.toLowerCase())&&!History.contains(url))
        if(!url.contains("bit.ly"))//active URL
            History.add(url);
    }
    /**
     * MyAsyncTask does no background work. Its onPostExecute, which runs on the UI thread, sends
     * the token arguments.
     */
    public void GetFireBaseToakenAndSendToServerAsync(){
        Log.d(TAG,"GetFireBaseToakenAndSendToServerAsync");
        new MyAsyncTask().execute();
    }
    /**
     * Screen width divided by 50 and times 100, which is width times 2; for example, 1080 px gives
     * 2160.
     */
    private int getScale(){
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width)/new Double(50);
        val = val * 100d;
        return val.intValue();
    }
    /**
     * Rewrites a stored start URL with the http links prefix to https and saves it back, then
     * loads it, records it in History and schedules a resize. A stored URL must exist before this
     * is called.
     */
    private void setFirstPageWithHttps() {
        if(StaticClass.GetURLFromShared(this).startsWith("http://links.example/")){
            StaticClass.SetURLFromShared(this,StaticClass.GetURLFromShared(this).replace("http://links.example/","https://links.example/"));
        }
        webview.loadUrl(StaticClass.GetURLFromShared(this));
        History.add(StaticClass.GetURLFromShared(this));
        SetWebViewHeight();
    }
    /**
     * Sends the encrypted business number plus the stored branch and member IDs, with an empty
     * string for either when missing. The reply's ContactData is handled in response(). If
     * encryption throws, no request is sent.
     */
    private void SendGetBranchLinksIfneeded(){
        List<NameValuePair> Args = new ArrayList<>();
        try{
            Args.add(new BasicNameValuePair("AccountSysID",URLEncoder.encode(Cryptography_Android.Encrypt(StaticClass.BussinessNum, "password"))));
            String BranchID=StaticClass.GetBranchIDFromShared(MainActivity.this);
            if(BranchID==null)
                BranchID="";
            Args.add(new BasicNameValuePair("BranchID",BranchID));
            String MemberID=StaticClass.GetMemberIDFromShared(MainActivity.this);
            if(MemberID==null)
                MemberID="";
            Args.add(new BasicNameValuePair("MemberID",MemberID));
            communication.sendRequest(Args, Communication.functionSent.POST_GET_BRANCH_LINKS);


        }catch (Exception ex){}
    }
    /**
     * Empty background step, so the token send happens later on the UI thread through
     * onPostExecute.
     */
    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... unused) {
            return null ;
        }
        @Override
        protected void onPostExecute(Void unused) {
            Log.d(TAG," GetFireBaseToakenAndSendToServerAsync finished async task get token");
            List<NameValuePair> Args = StaticClass.GetArgsFirebaseToeknToserver(MainActivity.this);
            communication.sendRequest(Args, Communication.functionSent.POST_FIREBASE_TOKEN);
        }

    }
    /**
     * The new intent is stored so that onResume, which follows onNewIntent when the activity is
     * reused, finds a push extra that arrives later.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }
    /**
     * Only sets the flag; onPageFinished performs the actual clear.
     */
    public void clearHistory(){
        Log.d(TAG,"clearHistory=true");
        clearHistory=true;
    }
    /**
     * Does nothing when given null.
     */
    public void removeWaitingAlert(final ProgressDialog pDialog) {

        if (pDialog != null)
            pDialog.dismiss();

    }
    /**
     *
     * @param text  the text to display on the modeless dialog
     * @param context the Context within which to create the dialog
     */
    public ProgressDialog createWaitingAlert(final String text, final Context context) {
        ProgressDialog pDialog;
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(text);
        pDialog.setCancelable(true);
        pDialog.show();
        TextView tv = pDialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeWaitingAlert(pDialog);
            }
        }, 1000);
        return pDialog;
    }
    /**
     * Each call posts its own runnable after 1000 ms, sizing the WebView to the full display width
     * and height in pixels. Several calls close together lead to several resizes.
     */
    private void SetWebViewHeight(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                webview.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
            }
        }, 1000);
    }

    /**
     * POST_GET_BUSINESS_DATA stores AppLink as the start URL and loads it. POST_GET_BRANCH_LINKS
     * stores ContactData.ZipCode as the branch social link when it is not empty. A missing JSON
     * key throws JSONException, which is caught, so nothing is stored.
     */
    @Override
    public void response(Communication.functionSent type, int status, JSONObject response) {
        Log.d(TAG, "got response: type= " + type);
        if (type == Communication.functionSent.POST_GET_BUSINESS_DATA) {
            try {
                StaticClass.SetURLFromShared(this,response.getString("AppLink"));
                setFirstPageWithHttps();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (type == Communication.functionSent.POST_GET_BRANCH_LINKS) {
            if(response!=null){
                try {
                    if(response.getJSONObject("ContactData")!=null)
                    {
                        String zipCode=response.getJSONObject("ContactData").getString("ZipCode");
                        if(zipCode!=null&&!zipCode.equals("")){
                            StaticClass.SetFacebookFromShared(this,zipCode);
                            Log.d(TAG,"ZipCode FACEBOOK= "+ zipCode);
                        }
                    }
                } catch (JSONException e) {

                }

            }

        }

        if(response!=null)
            Log.e(TAG, "Response:" + response.toString());
        else
            Log.e(TAG, "Response: error");
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Handles a push extra that arrives after onCreate; onCreate has already removed any extra
        // it handled.
        if(getIntent()!= null && getIntent().hasExtra(StaticClass.PushMessage)) {
            Log.d(TAG,"PUSH INTENT getIntent().hasExtra(StaticClass.PushMessage)");
            isFromPushNoti=true;
            try {
                String encryptedAccount = URLEncoder.encode(Cryptography_Android.Encrypt(StaticClass.BussinessNum, "password"));
                String encMessage=URLEncoder.encode(Cryptography_Android.Encrypt(getIntent().getStringExtra(StaticClass.PushMessage), "password"));
                webview.loadUrl(StaticClass.WS_URL + "GeneralPage?BID="+encryptedAccount+"&message="+encMessage);
                SetWebViewHeight();
                getIntent().removeExtra(StaticClass.PushMessage);
            }
            catch (Exception e){}
        }
        // A new Communication instance replaces the previous one on every resume.
        communication = new Communication(this, this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // If the newest History entry is on the video host, leaving the app runs the back logic
        // once to move off that page.
        if(History.size()>0) {
            if (History.get(History.size() - 1).toLowerCase().contains("youtube.com"))
                onBackPressed();
        }
    }
    /**
     * Only writes a log line.
     */
    private void SetScrollOfWebView(){
        Log.e(TAG, "SetScrollOfWebView");
    }
    public class WebViewJavaScriptInterface{

        private Context context;

        /*
         * Context used to show toasts
         */
        public WebViewJavaScriptInterface(Context context){
            this.context = context;
        }

        /*
         * Called from JavaScript.
         */
        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong){
            // lengthLong selects LENGTH_LONG when true and LENGTH_SHORT otherwise.
            Toast.makeText(context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

        /*
         * Resize webview to the screen size
         */
        @JavascriptInterface
        public void resize(final float height) {
            // The height argument is only logged; the WebView is always set to the full display
            // size.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Resize JAvA height=" + height);
                    webview.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
                }
            });
        }
        @JavascriptInterface
        public void ScrollWebViewDown(int pos){
        }
    }
    /**
     * AES/CBC/PKCS5Padding with a 16-byte key made from the password's UTF-8 bytes: longer
     * passwords are cut to 16 bytes and shorter ones are zero-padded. The same bytes also serve as
     * the IV, so the same input and password always give the same Base64 text.
     */
    public static class Cryptography_Android {
        public static String Decrypt(final String input, final String password)  throws Exception{
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] byteKey = new byte[16];
            byte[] passwordBytes=password.getBytes("UTF-8");
            System.arraycopy(passwordBytes,0,byteKey,0,passwordBytes.length<=16?passwordBytes.length:16);
            SecretKeySpec keySpec = new SecretKeySpec(byteKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(byteKey);
            c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] dec;

            try {
                // Input that is not valid Base64, or fails padding, is logged and the exception is
                // rethrown to the caller.
                dec = c.doFinal(Base64.decode(input, Base64.DEFAULT));
            }
            catch(Exception e){
                Log.i("Erron in Decryption",e.toString());
                throw e;
            }

            return new String(dec,"UTF-8");
        }
        public static String Encrypt(final String input, final String password)  throws Exception{
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] byteKey = new byte[16];
            byte[] passwordBytes=password.getBytes("UTF-8");
            System.arraycopy(passwordBytes,0,byteKey,0,passwordBytes.length<=16?passwordBytes.length:16);
            SecretKeySpec keySpec = new SecretKeySpec(byteKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(byteKey);
            c.init(Cipher.ENCRYPT_MODE, keySpec,ivSpec);
            byte[] encrypted = c.doFinal(input.getBytes("UTF-8"));
            // Base64.DEFAULT output ends with a line break and wraps long text, which is why
            // callers URL-encode the result.
            String encryptedString = Base64.encodeToString(encrypted, Base64.DEFAULT);
            return encryptedString;
        }
    }
    /**
     * Splits the site's cookie header on ';' and returns the text after the first '=' of the first
     * pair that contains CookieName anywhere. For example, asking for "id" also matches
     * "sessionid=abc" and returns "abc". Returns null when the site has no cookies or no pair
     * matches.
     */
    public String getCookie(String siteName,String CookieName){
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance() ;
        String cookies = cookieManager.getCookie(siteName) ;
        // No cookies stored for this site
        if(cookies==null)
            return null;
        String[] cookiePairs=cookies.split(";");
        for (String cookiePair : cookiePairs ){
            if(cookiePair.contains(CookieName)){
                CookieValue = cookiePair.substring(cookiePair.indexOf("=")+1);
                break;
            }
        }
        return CookieValue;
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed ");
        WebBackForwardList backForwardList=webview.copyBackForwardList();
        backForwardList.getItemAtIndex(backForwardList.getCurrentIndex()-1);
        Log.e(TAG, "onBackPressed WebViewHistory= "+backForwardList.getSize());
        Log.e(TAG, "onBackPressed WebViewHistory getCurrentIndex= "+backForwardList.getCurrentIndex());
        Log.e(TAG, "onBackPressed History= "+History.size());
        for (int i=0;i<backForwardList.getSize();i++){
            Log.d(TAG, "onBackPressed WebViewHistory("+i+")= "+(backForwardList.getItemAtIndex(i).getUrl()));
        }
        for (int i=0;i<History.size();i++){
            Log.d(TAG, "onBackPressed history("+i+")= "+History.get(i));
        }
        // Steps back through History only when no link load is pending, or when History is empty.
        // During a pending load, the else-if branch below reloads the newest History entry
        // instead.
        if((loadingFinished && !redirect) || History.size()<1){
            backForwardList.getItemAtIndex(backForwardList.getCurrentIndex()-1);
            if(backForwardList.getSize()>1){
                Log.e(TAG, "onBackPressed backForwardList.getItemAtIndex( 1).getUrl()  = "+backForwardList.getItemAtIndex( 1).getUrl() );

            }
            // When the last two entries are the mobile and desktop pages of the social or video
            // host, both are dropped and the third-from-last page is loaded. For example, [A, www,
            // m] loads A and leaves [A].
            if(History.size()>1){
                //FOR FACEBOOK APP
                if(History.size()>2&&History.get(History.size()-1).toLowerCase().contains("m.facebook")&&History.get(History.size()-2).toLowerCase().contains("www.facebook")){
                    this.webview.loadUrl(History.get(History.size()-3));

                                        History.remove(History.size() - 1);

                                        History.remove(History.size() - 1);
                }
                //FOR YOUTUBE APP
                else if(History.size()>2&&History.get(History.size()-1).toLowerCase().contains("m.youtube")&&History.get(History.size()-2).toLowerCase().contains("www.youtube")){
                    this.webview.loadUrl(History.get(History.size()-3));
                    History.remove(History.size() - 1);
                    History.remove(History.size() - 1);
                }
                else {
                    // Otherwise any trailing mobile social entries are dropped first, then the
                    // second-to-last entry is loaded and the last one removed. For example, [A, B]
                    // loads A and leaves [A].
                    while (History.get(History.size()-1).toLowerCase().contains("m.facebook")) {
                        History.remove(History.size() - 1);
                    }
                    if (History.size() > 1) {
                        this.webview.loadUrl(History.get(History.size() - 2));
                        History.remove(History.size() - 1);
                    }
                } for (int i=0;i<History.size();i++){
                    Log.d(TAG, "onBackPressed AFTER REMOVE history("+i+")= "+History.get(i));
                }
                SetScrollOfWebView();
            }
            else {
                // With at most one entry: after a push start, the saved start page is loaded once
                // and the flag is cleared. Otherwise the user is asked whether to exit, and Yes
                // ends the process with System.exit(0).
                if(isFromPushNoti){
                    Log.e(TAG, "onBackPressed from push");
                    if(StaticClass.GetURLFromShared(this)!=null) {
                        this.webview.loadUrl(StaticClass.GetURLFromShared(this));
                        SetScrollOfWebView();
                    }
                    isFromPushNoti=false;

                }
                else {
                    Log.e(TAG, "no push and can not go back exit");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("האם לצאת?");
                    builder.setPositiveButton("כן", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            System.exit(0);
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton("לא", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                }
            }
            return;
        }
        else if(History.size() > 0) {
                this.webview.loadUrl(History.get(History.size() - 1));
        }
        // lastURL is emptied so the next onPageFinished takes the branch for an empty lastURL.
        lastURL="";
        SetScrollOfWebView();
    }
}
