/*
 * Calls Communication directly against the loopback server. The callback records the type, status,
 * JSON reply and whether it ran on the main looper, and waitFor drives that looper until the
 * expected count arrives. The arguments include an empty value, Hebrew text with an ampersand, and
 * a null value, so the form encoding is exercised end to end.
 */
package ralranix.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import ralranix.co.il.idan2000.AppTestBase;

public class CommunicationTest extends AppTestBase
{
    private final List<Object[]> replies = new ArrayList<>();
    private final Communication communication = new Communication(context, (type, status, response) ->
            replies.add(new Object[]{type, status, response, Looper.myLooper() == Looper.getMainLooper()}));
    /**
     * BranchID is empty, so the BranchLinks answer is looked up by MemberID "7".
     */
    private final List<NameValuePair> args = Arrays.asList(new BasicNameValuePair("BranchID", ""), new BasicNameValuePair("MemberID", "7"),
            new BasicNameValuePair("Name", "חבר & בן"), new BasicNameValuePair("MemberSysId", null));

    @Test
    public void sendRequestPostsThePairsAndHandsTheReplyToTheCallerOnTheMainThread() throws Exception
    {
        communication.sendRequest(args, Communication.functionSent.POST_GET_BRANCH_LINKS);
        waitFor(() -> replies.size() == 1);
        // The '&' survives because it travels as %26.
        assertEquals("חבר & בן", received("Api/BranchLinks").form.get("Name"));
        Object[] reply = replies.get(0);
        assertEquals(Communication.functionSent.POST_GET_BRANCH_LINKS, reply[0]);
        assertEquals(200, reply[1]);
        assertEquals("https://www.facebook.com/idan2000.branch7", ((JSONObject) reply[2]).getJSONObject("ContactData").getString("ZipCode"));
        assertTrue((Boolean) reply[3]);
    }

    @Test
    public void failedRequestsComeBackAsNull() throws Exception
    {
        // The stand-in serves no business data: its answer is a 404 page, not JSON.
        communication.sendRequest(args, Communication.functionSent.POST_GET_BUSINESS_DATA);
        waitFor(() -> replies.size() == 1);
        // Stopped only after the first reply, so the second post finds nothing listening and fails
        // before any status: -1.
        server.stop();
        communication.sendRequest(args, Communication.functionSent.POST_FIREBASE_TOKEN);
        waitFor(() -> replies.size() == 2);
        // 404 with null: the status was read, but the body was not JSON.
        assertEquals(404, replies.get(0)[1]);
        assertNull(replies.get(0)[2]);
        assertEquals(-1, replies.get(1)[1]);
        assertNull(replies.get(1)[2]);
    }
}
