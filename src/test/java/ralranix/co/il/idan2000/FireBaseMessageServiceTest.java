/*
 * Tests the Firebase messaging service, built by Robolectric, against the loopback server. A new
 * token must be saved to shared preferences and posted encrypted to Api/FirebaseToken. A data-only
 * push must show a notification whose tap opens MainActivity with the message. A push carrying a
 * notification payload must take its title and body from that payload and open its link in a
 * viewer.
 */
package ralranix.co.il.idan2000;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FireBaseMessageServiceTest extends AppTestBase
{
    private final FireBaseMessageService service = Robolectric.buildService(FireBaseMessageService.class).create().get();

    private Notification shown()
    {
        // Reads only notification id 0, so the second push is expected to replace the first rather
        // than add another.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static RemoteMessage push(String... keysAndValues)
    {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception
    {
        service.onNewToken("tok-2");
        assertEquals("tok-2", StaticClass.GetTOKENFromShared(context));
        waitFor(() -> received("Api/FirebaseToken") != null);
        // The server field is spelled FiraBaseToken, and its value is encrypted with
        // StaticClass.EncryptPassword, so it is decrypted with that key before comparing.
        assertEquals("tok-2", MainActivity.Cryptography_Android.Decrypt(received("Api/FirebaseToken").form.get("FiraBaseToken"), StaticClass.EncryptPassword));
    }

    @Test
    public void latestPushShowsAndItsTapOpensItsMessage()
    {
        service.onMessageReceived(push("subject", "T", "body", "first"));
        service.onMessageReceived(push("subject", "T", "body", "second"));
        assertEquals("T", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", shown().extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("second", tap.getStringExtra(StaticClass.PushMessage));
    }

    @Test
    public void notificationPayloadWinsAndALinkOpensInAViewer()
    {
        // "gcm.n.e" set to "1" makes RemoteMessage report a notification payload whose title and
        // body are the gcm.n keys. The test expects these to win over the data key "subject".
        service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.body", "20% off",
                "subject", "ignored", "link", "https://links.example/sale"));
        assertEquals("Sale", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off", shown().extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://links.example/sale", tap.getDataString());
    }
}
