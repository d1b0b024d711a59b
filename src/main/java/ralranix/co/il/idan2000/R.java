package ralranix.co.il.idan2000;

public final class R {
  private R() {}

  public static final class array {
    public static final int DialingCountryCode = 0x7f010000;

    private array() {}
  }

  public static final class bool {
    public static final int portrait_only = 0x7f030000;

    private bool() {}
  }

  public static final class color {
    public static final int appcolor = 0x7f040000;

    public static final int colorAccent = 0x7f040001;

    public static final int colorPrimary = 0x7f040002;

    public static final int colorPrimaryDark = 0x7f040003;

    public static final int simplygray = 0x7f040013;

    private color() {}
  }

  public static final class drawable {
    public static final int i192192_s1920_1280 = 0x7f060015;

    public static final int icon = 0x7f060016;

    public static final int noticon = 0x7f060017;

    public static final int p = 0x7f060024;

    public static final int splash = 0x7f060025;

    public static final int splash_screen = 0x7f060026;

    private drawable() {}
  }

  public static final class id {
    public static final int relLay = 0x7f07003c;

    public static final int webView = 0x7f07004c;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f090000;

    private layout() {}
  }

  public static final class mipmap {
    public static final int i144144_s960_1600 = 0x7f0a0000;

    public static final int i192192_s1920_1280 = 0x7f0a0001;

    public static final int i4848_s320_480 = 0x7f0a0002;

    public static final int i7272_s480_800 = 0x7f0a0003;

    public static final int i9696_s720_1280 = 0x7f0a0004;

    public static final int icon = 0x7f0a0005;

    private mipmap() {}
  }

  public static final class string {
    public static final int ContinueQ = 0x7f0c0000;

    public static final int PushChannelName = 0x7f0c0001;

    public static final int app_name = 0x7f0c0002;

    public static final int default_notification_channel_id = 0x7f0c0015;

    public static final int default_web_client_id = 0x7f0c0016;

    public static final int firebase_database_url = 0x7f0c0018;

    public static final int gcm_defaultSenderId = 0x7f0c0019;

    public static final int google_api_key = 0x7f0c001a;

    public static final int google_app_id = 0x7f0c001b;

    public static final int google_crash_reporting_api_key = 0x7f0c001c;

    public static final int google_storage_bucket = 0x7f0c001d;

    public static final int hello_world = 0x7f0c001e;

    public static final int no = 0x7f0c001f;

    public static final int project_id = 0x7f0c0020;

    public static final int sslError = 0x7f0c0021;

    public static final int yes = 0x7f0c0023;

    private string() {}
  }

  public static final class style {
    public static final int SplashTheme = 0x7f0d0000;

    private style() {}
  }
}
