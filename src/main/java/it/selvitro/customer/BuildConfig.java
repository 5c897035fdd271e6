package it.selvitro.customer;

public final class BuildConfig {
  public static final String APPLICATION_ID = "it.selvitro.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String GOOGLE_WEB_CLIENT_ID = "";
  public static final boolean HAS_MAPS_KEY = true;
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "1.6";
}
