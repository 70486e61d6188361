package at.ralnelio.tabletapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "at.ralnelio.tabletapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 308210;
  public static final String VERSION_NAME = "3.8.21";
}
