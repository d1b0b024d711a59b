/*
 * Holds the app's server addresses, fixed identifiers and preference key names, and reads and
 * writes user state in one private SharedPreferences file. Each Set method stores one string under
 * its key and commits synchronously. Each Get method returns that string, or null when it was
 * never stored, and deleteAllShared wipes every key at once. GetArgsFirebaseToeknToserver combines
 * stored values with the device's ANDROID_ID into the form fields for a token upload and encrypts
 * some of them through MainActivity.Cryptography_Android.
 */
package ralranix.co.il.idan2000;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StaticClass
{

    public final static boolean AreLinksPerBranch = true;
    public final static boolean MustSelectBranch = false;
    public final static boolean MustRegister = true;
    public static String SERVEROLD = "http://203.0.113.10:8088/";
    public static String SERVER = "https://member.app.loyalty.example/";
    public static String WS_URL = SERVER + "Account/";

    public static String SignInIdanActionResult = "SignInIdan";
    public static String SignInRegularActionResult = "SignIn";
    public final static String MemerPageActionResult = "/Account/MemberPage";

    public final static String BussinessNum = "2500";
    public static String AppServiceServer = "member.app.loyalty.example";
    public static String SimplyAdminServer = "https://admin.loyalty.example";
    /**
     * Intent extra key under which FireBaseMessageService passes a push body to MainActivity.
     */
    public static final String PushMessage = "PUSH_MESSAGE";
    /**
     * Passed as the key argument to every Encrypt call in GetArgsFirebaseToeknToserver.
     */
    public static final String EncryptPassword = "ENCRYPT_PASSWORD_PLACEHOLDER";
    //shared names
    public final static String MY_PREFS_NAME = "MyPrefsFile";
    public final static String MemberID_SharedPrefs = "MemberID";
    public final static String URL_SharedPrefs = "URL";
    public final static String FIREBASETOKEN_SharedPrefs = "TOKEN";
    public final static String FACBOOK_SharedPrefs = "FACEBOOK";
    public final static String BranchID_SharedPrefs = "BranchID";


    /**
     * Atomic, so callers on different threads never get the same number; the first getID call
     * returns 1 and the next returns 2.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    public static int getID()
    {

        return idCounter.incrementAndGet();

    }

    public static void SetFacebookFromShared(Context context,String code)
    {

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor   editor = prefs.edit();
        editor.putString(FACBOOK_SharedPrefs, code);
        // commit writes before it returns, so a Get call made right after sees the new value.
        editor.commit();
    }

    public static String GetFacebookFromShared(Context context)
    {
        String savedfacebook = null;

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return null;
        }

        // Use null as a default value
        savedfacebook = prefs.getString(FACBOOK_SharedPrefs, null);

        return savedfacebook;
    }

    public static void SetMemberIDFromShared(Context context,String MemberID)
    {

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor   editor = prefs.edit();
        editor.putString(MemberID_SharedPrefs, MemberID);
        editor.commit();
    }

    public static String GetMemberIDFromShared(Context context)
    {
        String savedMemberID = null;

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // Use null as a default value
        savedMemberID = prefs.getString(MemberID_SharedPrefs, null);

        return savedMemberID;
    }

    public static void deleteAllShared(Context context)
    {

        // Clears every key in the file at once: member id, URL, Firebase token, Facebook code,
        // branch id and any other key stored there.
        context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();

    }

    public static void SetBranchIDFromShared(Context context,String BranchID)
    {

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor   editor = prefs.edit();
        editor.putString(BranchID_SharedPrefs, BranchID);
        editor.commit();
    }

    public static String GetBranchIDFromShared(Context context)
    {
        String savedBranchID = null;

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return null;
        }

        // Use null as a default value
        savedBranchID = prefs.getString(BranchID_SharedPrefs, null);

        return savedBranchID;
    }

    public static void SetURLFromShared(Context context,String url)
    {

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor   editor = prefs.edit();
        editor.putString(URL_SharedPrefs, url);
        editor.commit();
    }

    public static String GetURLFromShared(Context context)
    {
        String savedURL = null;

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return null;
        }

        // Use null as a default value
        savedURL = prefs.getString(URL_SharedPrefs, null);

        return savedURL;
    }

    /**
     * Called from onNewToken before the upload arguments are built; those arguments read the value
     * back through GetTOKENFromShared.
     */
    public static void setFireBaseToken(Context context, String tokenValue )
    {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor   editor = prefs.edit();
        editor.putString(FIREBASETOKEN_SharedPrefs, tokenValue);
        editor.commit();
    }

    public static String  GetTOKENFromShared(Context context )
    {
        String  firebasetoken = null;

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return null;
        }

        // Use null as a default value
        firebasetoken = prefs.getString(FIREBASETOKEN_SharedPrefs, null);

        return firebasetoken;
    }

    /**
     * On success the list holds six pairs, in the order and under the names the token upload
     * sends.
     */
    public static List<NameValuePair> GetArgsFirebaseToeknToserver(Context context)
    {

        //This is the place to add all parameters
        List<NameValuePair> args = new ArrayList<>();

        String DeviceUUID="";

        // If reading ANDROID_ID throws, DeviceUUID stays empty, and the empty string is still
        // encrypted and sent.
        try
        {
            DeviceUUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e)
        {

        }


        // One try covers all additions, so a throw stops the list where it failed: if encrypting
        // the token throws, the list keeps only AccountSysID, DeviceUUID, OSID and MemberSysId.
        try
        {
            String AccountSysID = MainActivity.Cryptography_Android.Encrypt(StaticClass.BussinessNum, StaticClass.EncryptPassword);
            args.add(new BasicNameValuePair("AccountSysID", AccountSysID));
            args.add(new BasicNameValuePair("DeviceUUID", MainActivity.Cryptography_Android.Encrypt(DeviceUUID, StaticClass.EncryptPassword)));
            args.add(new BasicNameValuePair("OSID", "1"));
            // Sent as stored rather than encrypted, and null when no member id has been saved.
            args.add(new BasicNameValuePair("MemberSysId", StaticClass.GetMemberIDFromShared(context)));
            args.add(new BasicNameValuePair("FiraBaseToken", MainActivity.Cryptography_Android.Encrypt(StaticClass.GetTOKENFromShared(context), StaticClass.EncryptPassword)));
            // Always -1 here; the stored branch id is not read.
            args.add(new BasicNameValuePair("BranchSysId", "-1"));

        }catch(Exception e)
        {

        }

        return args;
    }


}
