package app.autostart;

 @SuppressWarnings("ALL")
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.ls";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean FEATURE_ENABLED = true;
  public static final String VERSION_NAME = "1.1.7";
  public static final int VERSION_CODE = 62117;
}
