package app.twg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.twg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 1084;
  public static final String VERSION_NAME = "0.1.84";
  public static final String CHANNEL = "";
  public static final boolean PLAY_BILLING = false;
  public static final String CONTROL_URL = "https://api.control.example";
}
