package ralranix.co.il.idan2000;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralranix.server.AppServerStub;

/**
 * The README's start: runs the app as its host does, against the server stand-in on 127.0.0.1,
 * and prints what the WebView loaded and what the server received. It prints; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
    @Test
    public void start() throws Exception
    {
        AppServerStub server = new AppServerStub();
        StaticClass.SERVER = server.url();
        StaticClass.WS_URL = StaticClass.SERVER + "Account/";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("App started, server stand-in at " + server.url());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Server received: " + server.received);
        server.stop();
    }
}
