/*
 * Receives Firebase Cloud Messaging events: it stores a refreshed token in shared preferences and
 * uploads it, and it turns each incoming message into a system notification. onNewToken saves the
 * token through StaticClass before it posts the upload to the main thread, because the upload
 * arguments read the token back from the same preferences. onMessageReceived takes the title and
 * body from the notification payload or, if that has no body, from the data keys "subject" and
 * "body". A "link" data value decides whether a tap opens that URI or opens MainActivity with the
 * body as the PushMessage extra. response, the CommunicationProtocol callback, only logs what it
 * is given.
 */
package ralranix.co.il.idan2000;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import ralranix.communication.Communication;
import ralranix.communication.CommunicationProtocol;

public class FireBaseMessageService extends FirebaseMessagingService implements CommunicationProtocol
{

    public static String TAG = "FireBaseMessage";
    /**
     * Created with this service as both the context and the CommunicationProtocol, and reused for
     * every token upload.
     */
    protected Communication communication = new Communication(this, this);


    @Override
    public void onNewToken(final String refreshedToken)
    {
        Log.d(TAG, "onNewToken Got firebase token send it to server");
        // Stored first, with a synchronous commit, because GetArgsFirebaseToeknToserver does not
        // take the token as a parameter and reads it back from shared preferences.
        StaticClass.setFireBaseToken(FireBaseMessageService.this, refreshedToken);
        // The upload is posted to the main looper, so onNewToken returns at once and the request
        // is built and sent on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, " onNewToken finished  get token");
                // The list carries the encrypted business number, device id and token plus the
                // stored member id; if encryption throws, it may hold fewer pairs.
                List<NameValuePair> args = StaticClass.GetArgsFirebaseToeknToserver(FireBaseMessageService.this);
                communication.sendRequest(args, Communication.functionSent.POST_FIREBASE_TOKEN);
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification getTitle: " + remoteMessage.getNotification().getTitle());
        }

        String body = "";
        String t = "";
        // The notification payload is used only when it has a body; otherwise title and body come
        // from the data map, and either may be null if its key is absent.
        if (remoteMessage != null && remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null)
        {
            body = remoteMessage.getNotification().getBody();
            t = remoteMessage.getNotification().getTitle();
        }
        else
        {
            body = remoteMessage.getData().get("body");
            t = remoteMessage.getData().get("subject");
        }

        Log.d(TAG, "body=" + body);
        Log.d(TAG, "t=" + t);

        StaticClass.getID();

        String link = "";
        // getData() maps strings to strings, so a present link is already a String; an absent key
        // leaves link as the empty string.
        Object o = remoteMessage.getData().get("link");


        if (o != null)
        {
            try
            {
                link = (String) o;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //do we have link ?
        if (!link.equals(""))
        {
            if (!link.equals(""))
            {
                // A non-empty link replaces the MainActivity intent with a VIEW intent for that
                // URI, so the CLEAR_TOP flag added above does not carry over.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
            }
        }
        else
        {
            // Without a link, MainActivity receives the message text under the PushMessage key.
            intent.putExtra(StaticClass.PushMessage, body);
            Log.d(TAG, "REGULAR PUSH adding extra : " + body);
        }

        // From API 23 the PendingIntent is made immutable as well as updating an existing match;
        // below that only FLAG_UPDATE_CURRENT is used, since FLAG_IMMUTABLE does not exist there.
        int flag = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        else
        {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                intent, flag);

        NotificationManager notificationManager1 = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = null;

        String channelId = getString(R.string.default_notification_channel_id);
        String pname = getString(R.string.PushChannelName);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            Log.d(TAG, "GOT PUSH VERSION IS  : >= android.os.Build.VERSION_CODES.O");

            // Registers a high-importance channel with lights, a red light color and a vibration
            // pattern; the channel created near the end of this method uses the same id, so both
            // calls address one channel.
            NotificationChannel channel = new NotificationChannel(channelId, pname, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("הודעות מהאפליקציה");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(false);
            notificationManager1.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(this, channelId);

            builder.setContentTitle(t).setContentText(body).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setContentIntent(pendingIntent).setTicker(t).setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).setColorized(true).setSmallIcon(R.drawable.noticon).setColor(getResources().getColor(R.color.appcolor));

            // Creates NotificationCompat.BigTextStyle object and sets the big text content
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(body);
            builder.setStyle(bigTextStyle);
        }
        else
        {
            Log.d(TAG, "GOT PUSH VERSION IS  : < android.os.Build.VERSION_CODES.O");
            builder = new NotificationCompat.Builder(this).setContentTitle(t).setContentText(body).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setSmallIcon(R.drawable.noticon);
            builder.setColor(getResources().getColor(R.color.appcolor));
        }

        Log.d(TAG, "error NotificationManager");


        // The intent attached to the posted notification is built again with the same link-or-body
        // rule as above.
        Intent intent2 = new Intent(this, MainActivity.class);

        //do we have link ?
        if (!link.equals(""))
        {
            if (!link.equals(""))
            {
                intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(link));
            }
        }
        else
        {
            intent2.putExtra(StaticClass.PushMessage, body);
            Log.d(TAG, "REGULAR PUSH adding extra : " + body);
        }

        // Added after the branch, so unlike the first intent, both the MainActivity intent and the
        // VIEW intent carry CLEAR_TOP.
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 is the same for every push, so all pushes share one PendingIntent slot;
        // FLAG_UPDATE_CURRENT puts this push's extras in it.
        PendingIntent pend = PendingIntent.getActivity(this, 0, intent2, flag);

        String channelId2 = getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId2).setSmallIcon(R.drawable.noticon).setContentTitle(t).setContentText(body).setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(pend);

        NotificationManager notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Needed from Android O, where a notification posted to an unregistered channel is not
            // shown; creating a channel whose id already exists does not add a second one.
            NotificationChannel channel2 = new NotificationChannel(channelId2, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager2.createNotificationChannel(channel2);
        }

        // The fixed id 0 means each new push replaces the one already shown: a second message
        // overwrites the first rather than stacking beside it.
        notificationManager2.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Only logs the request type, status code and JSON body; a null body is logged as an error,
     * and nothing is retried or stored.
     */
    @Override
    public void response(Communication.functionSent type, int code, JSONObject response)
    {
        Log.d(TAG, "FireBaseMessageService got response: type= " + type);
        Log.d(TAG, "FireBaseMessageService got response: code= " + code);

        if (response != null)
        {
            Log.e(TAG, "FireBaseMessageService Response:" + response.toString());
        }
        else
        {
            Log.e(TAG, "FireBaseMessageService Response: error");
        }


    }
}
