package com.alrivik.posRn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hanseatic.pos2";
  public static final String BUILD_TYPE = "release";
  public static final String APP_FLAVOR = "hanseatic2";
  public static final int VERSION_CODE = 1466;
  public static final String VERSION_NAME = "1.32.70";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean HAS_CONTENT_SHELL = true;
  public static final boolean IS_STORE_BUILD = false;
  public static final boolean IS_STRIPE_BUILD = false;
  public static final String COUNTRY = "de";
  public static final String MIN_SDK = "27";
  public static final String APP_DEFAULT_ENTRYPOINT = "default";
  public static final String SKIP_IMPORT_USERS = "";
  public static final boolean ENABLE_ADYEN_TAP_TO_PAY = true;
  public static final boolean ENABLE_CLOVER_PRINTER = false;
}
