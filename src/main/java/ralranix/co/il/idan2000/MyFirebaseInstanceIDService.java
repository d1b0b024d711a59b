/*
 * Holds a log tag and an onTokenRefresh method whose body is empty.
 */
package ralranix.co.il.idan2000;

public class MyFirebaseInstanceIDService
{

    public static String TAG = "MyFirebase";

    public void onTokenRefresh()
    {
    }

}
