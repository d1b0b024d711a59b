/*
 * Before each test, starts a new AppServerStub on a free loopback port and points StaticClass at
 * it; after the test, stops it. Replies come back on worker threads and are posted to the main
 * looper, which Robolectric does not run by itself. waitFor drives that looper, and received finds
 * what the server got.
 */
package ralranix.co.il.idan2000;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralranix.server.AppServerStub;

/** Points the app at the server stand-in, with the device id that a phone has. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected AppServerStub server;
    protected Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception
    {
        server = new AppServerStub();
        StaticClass.SERVER = server.url();
        // WS_URL is derived from SERVER, so pages the app builds share the test server's address.
        StaticClass.WS_URL = StaticClass.SERVER + "Account/";
        // A fixed device id makes the value the app reads from Settings known in every test.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about five seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected AppServerStub.Request received(String path)
    {
        // Paths lack the leading slash ("Api/BranchLinks"). The first match wins, and null means
        // nothing came.
        for (AppServerStub.Request request : server.received)
            if (request.path.equals(path))
                return request;
        return null;
    }
}
