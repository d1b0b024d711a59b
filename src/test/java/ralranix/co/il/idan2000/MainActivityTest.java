/*
 * Drives MainActivity through Robolectric with the loopback server behind it. launch starts the
 * activity and records its first page in the shadow WebView's history. follow feeds a link tap
 * through the activity's WebViewClient, then replays the history and page callbacks that a real
 * WebView would produce, so the activity's own history and dialogs update. Outcomes are read from
 * the shadow's last loaded URL, StaticClass's stored values, toasts, dialogs and the requests the
 * server received, with waitFor for anything that travels through Communication's worker threads.
 */
package ralranix.co.il.idan2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ralranix.communication.Communication;

public class MainActivityTest extends AppTestBase
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void launch(Intent intent)
    {
        // setup() runs create, start, resume and visible, so the first page is already loaded on
        // return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The shadow keeps no history on its own; without this entry, back navigation from the
        // first followed link has nothing to return to.
        shadowOf(webView).pushEntryToHistory(loaded());
    }

    private String loaded()
    {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** A link tapped in the page: the app's client decides, and the WebView loads what it chose. */
    private void follow(String url)
    {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The boolean result is ignored; tests check what the client made the WebView load
        // instead. If the client loads nothing new, loaded() is still the previous page.
        client.shouldOverrideUrlLoading(webView, url);
        shadowOf(webView).pushEntryToHistory(loaded());
        client.onPageStarted(webView, loaded(), null);
        client.onPageFinished(webView, loaded());
    }

    /**
     * Same key and URL encoding that the expected query strings use, for example
     * BID=encrypted("2500").
     */
    private static String encrypted(String text) throws Exception
    {
        return URLEncoder.encode(MainActivity.Cryptography_Android.Encrypt(text, "password"));
    }

    private void storeMember()
    {
        // Stored as http; the launch tests expect https back, so the app raises the scheme of
        // stored pages.
        StaticClass.SetURLFromShared(context, "http://links.example/start");
        StaticClass.SetMemberIDFromShared(context, "7");
    }

    @Test
    public void newUserLaunchAsksForNotificationsAndLoadsSignIn() throws Exception
    {
        launch(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(context.getSystemService(NotificationManager.class).getNotificationChannel(activity.getString(R.string.default_notification_channel_id)) != null);
        assertSame(activity.findViewById(R.id.relLay), webView.getParent());
        // With no member stored, the sign-in page takes the encrypted business id under lowercase
        // "bid". The sign-in after log-out expects "BID".
        assertEquals(StaticClass.WS_URL + "SignIn?bid=" + encrypted("2500"), loaded());
    }

    @Test
    public void returningMemberLaunchLoadsStoredPageAndSendsStoredToken() throws Exception
    {
        storeMember();
        StaticClass.setFireBaseToken(context, "tok");
        launch(null);
        assertEquals("https://links.example/start", loaded());
        waitFor(() -> received("Api/FirebaseToken") != null);
        // Sent on launch because storeMember left member "7" and a token was stored before launch.
        assertEquals("7", received("Api/FirebaseToken").form.get("MemberSysId"));
        assertEquals("tok", MainActivity.Cryptography_Android.Decrypt(received("Api/FirebaseToken").form.get("FiraBaseToken"), StaticClass.EncryptPassword));
    }

    @Test
    public void pushOpensGeneralPageAndBackGoesToStartPage() throws Exception
    {
        storeMember();
        launch(new Intent(context, MainActivity.class).putExtra(StaticClass.PushMessage, "שלום"));
        // The push text and the business id are each encrypted and URL-encoded, Hebrew included.
        assertEquals(StaticClass.WS_URL + "GeneralPage?BID=" + encrypted("2500") + "&message=" + encrypted("שלום"), loaded());
        // Robolectric's history throws where Android returns null: give back a page before this one.
        shadowOf(webView).pushEntryToHistory(loaded());
        activity.onBackPressed();
        // Back from a push page goes to the stored start page, not to an earlier WebView entry.
        assertEquals(StaticClass.GetURLFromShared(context), loaded());
        // Coming back to the app keeps the page; a new push on resume opens its own.
        controller.pause().resume();
        // A plain pause and resume reloads nothing; only a new intent carrying a push replaces the
        // page.
        assertEquals(StaticClass.GetURLFromShared(context), loaded());
        controller.pause().newIntent(new Intent(context, MainActivity.class).putExtra(StaticClass.PushMessage, "2")).resume();
        assertEquals(StaticClass.WS_URL + "GeneralPage?BID=" + encrypted("2500") + "&message=" + encrypted("2"), loaded());
    }

    @Test
    public void memberLinkStoresMemberAndSendsBranchLinksAndTokenRequests() throws Exception
    {
        launch(null);
        // Set after launch, so only the member link can cause the token post.
        StaticClass.setFireBaseToken(context, "tok");
        String link = "https://links.example/Member?MemberID=7";
        follow(link);
        assertEquals("7", StaticClass.GetMemberIDFromShared(context));
        assertEquals(link, StaticClass.GetURLFromShared(context));
        waitFor(() -> received("Api/BranchLinks") != null && received("Api/FirebaseToken") != null);
        assertEquals("7", received("Api/BranchLinks").form.get("MemberID"));
        assertEquals("7", received("Api/FirebaseToken").form.get("MemberSysId"));
        // History holds only the followed link, so the launch sign-in page is not recorded.
        assertEquals(Arrays.asList(link), activity.History);
    }

    @Test
    public void branchLinksReplyKeepsFacebookLinkThatFacebookBranchesOpens() throws Exception
    {
        launch(null);
        // The server answers BranchID 12 with a ContactData.ZipCode read from its properties, and
        // the app keeps that value as the Facebook link.
        follow("https://links.example/Branch?BranchID=12");
        waitFor(() -> "https://www.facebook.com/idan2000.branch12".equals(StaticClass.GetFacebookFromShared(context)));
        // This pseudo-link loads whatever Facebook link is stored.
        follow("fb://facebookbranches");
        assertEquals("https://www.facebook.com/idan2000.branch12", loaded());
    }

    @Test
    public void failedOrEmptyBranchRepliesStoreNothingAndTheAppGoesOn() throws Exception
    {
        launch(null);
        // With the server stopped, both posts fail with status -1 and a null reply, which the app
        // logs as "Response: error".
        server.stop();
        follow("https://links.example/Member?MemberID=7");
        waitFor(() -> ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(log -> log.msg.equals("Response: error")));
        // A 200 reply that lacks ContactData must also store nothing.
        activity.response(Communication.functionSent.POST_GET_BRANCH_LINKS, 200, new JSONObject("{\"Error\":\"no ContactData\"}"));
        assertNull(StaticClass.GetFacebookFromShared(context));
        follow("https://links.example/next");
        // The member id stored from the link survives the failed requests and is still appended as
        // MID.
        assertEquals("https://links.example/next?MID=7", loaded());
    }

    @Test
    public void linkRulesRaiseHttpsAddMemberAndBusinessAndOpenPdfsInViewer() throws Exception
    {
        storeMember();
        launch(null);
        follow("http://links.example/page");
        // An http link is raised to https and gets MID; a progress dialog shows while the page
        // loads.
        assertEquals("https://links.example/page?MID=7", loaded());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        follow(StaticClass.SERVER + "Account/Info?x=1");
        // Pages under the server's Account path get MID and the encrypted BID after their own
        // query, joined with '&'.
        assertEquals(StaticClass.SERVER + "Account/Info?x=1&MID=7&BID=" + encrypted("2500"), loaded());
        follow("https://files.example/a.pdf");
        // PDFs open through the Google Docs viewer with the file URL appended unencoded.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https://files.example/a.pdf", loaded());
        // History lists every page the client let load: the raised start page first and the viewer
        // URL last.
        assertEquals(Arrays.asList("https://links.example/start", "https://links.example/page?MID=7",
                StaticClass.SERVER + "Account/Info?x=1&MID=7&BID=" + encrypted("2500"), loaded()), activity.History);
    }

    @Test
    public void otherAppsLinksOpenAnAppOrItsStorePage()
    {
        launch(null);
        // A tel: link leaves the WebView and becomes an ACTION_VIEW intent carrying the same URI.
        follow("tel:0501234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0501234567", dial.getDataString());

        // With checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, as on a device without the app. The store intent is
        // registered next so that the fallback can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        follow("instagram://user?username=idan");
        // The toast says the app is not installed, and the app's store page opens instead.
        assertEquals("אפליקציה לא קיימת במכשיר", ShadowToast.getTextOfLatestToast());
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void logOutRemovesTokenClearsStoreAndLoadsSignIn() throws Exception
    {
        storeMember();
        StaticClass.setFireBaseToken(context, "tok");
        launch(null);
        // The log-out link posts the removal, clears member, URL and token, loads sign-in and
        // empties History.
        follow("https://links.example/Account/DISCONNECTSIMPLY");
        waitFor(() -> received("Api/RemoveFirebaseToken") != null);
        assertEquals("7", received("Api/RemoveFirebaseToken").form.get("MemberSysId"));
        assertNull(StaticClass.GetMemberIDFromShared(context));
        assertNull(StaticClass.GetURLFromShared(context));
        assertNull(StaticClass.GetTOKENFromShared(context));
        assertEquals(StaticClass.WS_URL + "SignIn?BID=" + encrypted("2500"), loaded());
        assertTrue(activity.History.isEmpty());
    }

    @Test
    public void historyLinkSaysComingSoonAndStays()
    {
        launch(null);
        String page = loaded();
        follow("https://links.example/Account/historySIMPLY");
        // The toast says "coming soon", and the current page stays.
        assertEquals("בקרוב", ShadowToast.getTextOfLatestToast());
        assertEquals(page, loaded());
    }

    @Test
    public void sslErrorAsksAndYesProceedsNoCancels()
    {
        launch(null);
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler()
        {
            @Override
            public void proceed()
            {
                answers.add("proceed");
            }

            @Override
            public void cancel()
            {
                answers.add("cancel");
            }
        };
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Positive then negative, so the recorded answers must come out in that order.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE})
        {
            client.onReceivedSslError(webView, handler, null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.sslError), shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // Runs what the button click posted, so the handler call is recorded before the next
            // round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("proceed", "cancel"), answers);
    }

    @Test
    public void backStepsThroughHistorySkippingRedirectsThenAsksToExit()
    {
        launch(null);
        String signIn = loaded();
        follow("https://links.example/a");
        follow("https://www.facebook.com/idan");
        // The m.facebook.com page counts as a redirect of the www page, so one back skips both and
        // returns to links.example/a.
        follow("https://m.facebook.com/idan");
        activity.onBackPressed();
        assertEquals("https://links.example/a", loaded());
        follow("https://www.youtube.com/watch?v=1");
        // Pausing while on the YouTube page brings back the page before it.
        controller.pause();
        assertEquals("https://links.example/a", loaded());
        activity.onBackPressed();
        assertEquals(signIn, loaded());
        activity.onBackPressed();
        // The dialog asks "exit?". With no page left, back asks before leaving.
        assertEquals("האם לצאת?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void businessDataReplyBecomesTheStartPage() throws Exception
    {
        launch(null);
        // An AppLink over http is stored and loaded as https.
        activity.response(Communication.functionSent.POST_GET_BUSINESS_DATA, 200, new JSONObject("{\"AppLink\":\"http://links.example/app\"}"));
        assertEquals("https://links.example/app", StaticClass.GetURLFromShared(context));
        assertEquals("https://links.example/app", loaded());
    }

    @Test
    public void pageScriptReachesTheJavaScriptBridge()
    {
        launch(null);
        MainActivity.WebViewJavaScriptInterface bridge = (MainActivity.WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("app");
        bridge.makeToast("hello", true);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The resize is posted to the main thread, hence the idle. The width is expected to be the
        // full display width, not the 10 passed.
        bridge.resize(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, webView.getLayoutParams().width);
    }

    @Test
    public void helpersGiveBackTextAndCookies() throws Exception
    {
        assertEquals("שלום 2500", MainActivity.Cryptography_Android.Decrypt(MainActivity.Cryptography_Android.Encrypt("שלום 2500", "password"), "password"));
        launch(null);
        CookieManager.getInstance().setCookie("https://links.example", "a=1");
        CookieManager.getInstance().setCookie("https://links.example", "MemberToken=xyz=");
        // Only the named cookie is picked, and a value that contains '=' comes back whole.
        assertEquals("xyz=", activity.getCookie("https://links.example", "MemberToken"));
        // A host with no cookies gives null.
        assertNull(activity.getCookie("https://other.example", "MemberToken"));
    }
}
