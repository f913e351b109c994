package app.galrero.cash;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.galrero.cash";
  /**
   * The build type (debug/release).
   */
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "v0.6.2";
  public static final int VERSION_CODE = 102;
}
