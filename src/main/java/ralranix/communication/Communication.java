/*
 * Sends a form-encoded UTF-8 POST on a new thread to StaticClass.SERVER plus the path of a
 * functionSent constant, reads the reply body and parses it as a JSON object. After the attempt,
 * the worker posts one callback through a Handler on the context's main looper, carrying the
 * constant, the status and the parsed object or null. Each call uses its own thread and connection
 * and shares only the two final fields, so calls may overlap and their replies arrive in whatever
 * order the threads finish.
 */
package ralranix.communication;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import ralranix.co.il.idan2000.StaticClass;

/**
 * Posts requests to the app's server, StaticClass.SERVER, off the main thread and hands the JSON
 * reply to the CommunicationProtocol on the main thread.
 */
public class Communication
{
    public static String TAG = "Communication";

    public enum functionSent
    {
        POST_FIREBASE_TOKEN("Api/FirebaseToken"),
        POST_REMOVE_FIREBASE_TOKEN("Api/RemoveFirebaseToken"),
        POST_GET_BRANCH_LINKS("Api/BranchLinks"),
        POST_GET_BUSINESS_DATA("Api/BusinessData");

        public final String path;

        functionSent(String path)
        {
            this.path = path;
        }
    }

    /**
     * Used only in sendRequest to reach the main looper, so a null context fails there, not in the
     * constructor.
     */
    private final Context context;
    private final CommunicationProtocol protocol;

    /**
     * Keeps both and calls neither, so a service may build it before it has its context.
     */
    public Communication(Context context, CommunicationProtocol protocol)
    {
        this.context = context;
        this.protocol = protocol;
    }

    /**
     * POSTs the pairs form-encoded (UTF-8). A request that fails comes back with the HTTP status,
     * or -1 when there was none, and a null response.
     */
    public void sendRequest(final List<NameValuePair> args, final functionSent type)
    {
        // The Handler is built on the calling thread, and the worker posts to it so the protocol
        // always runs on the main looper, whichever thread called.
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays -1 when the exception comes before getResponseCode returns, for example
                // when nothing is listening.
                int status = -1;
                JSONObject reply = null;
                try
                {
                    StringBuilder form = new StringBuilder();
                    for (NameValuePair pair : args)
                    {
                        // The separator goes only between pairs, giving "a=1&b=2" with no leading
                        // '&'.
                        if (form.length() > 0)
                            form.append('&');
                        form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                        // A null value is sent as an empty one, so the key still arrives
                        // ("MemberSysId="). URLEncoder turns '&' into %26 and spaces into '+', so
                        // "חבר & בן" does not split into extra fields.
                        form.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(StaticClass.SERVER + type.path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Closing the stream ends the body before getResponseCode sends the request.
                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(form.toString().getBytes("UTF-8"));
                    }
                    // The status is kept before the body is read, so a 404 with an HTML body
                    // reports 404 with a null reply.
                    status = connection.getResponseCode();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // HttpURLConnection.getInputStream throws for codes of 400 and above, so those
                    // are read from the error stream.
                    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
                    {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; )
                            body.write(buffer, 0, n);
                    }
                    // A body that is not a JSON object throws here and leaves reply null.
                    reply = new JSONObject(body.toString("UTF-8"));
                }
                catch (Exception e)
                {
                    Log.e(TAG, "sendRequest " + type + " failed: " + e);
                }
                // status and reply are reassigned above, so the inner Runnable needs final copies.
                final int code = status;
                final JSONObject response = reply;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        protocol.response(type, code, response);
                    }
                });
            }
        }).start();
    }
}
