package com.melvato.horizonx;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ralrevex.upctvgo.pl";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String DLSCHEME = "upctvpl";

  public static final String FLAVOR = "upc_pl";

  public static final String RECEIVER_APP_ID = "<RECEIVER_APP_ID>";

  public static final int VERSION_CODE = 100001795;

  public static final String VERSION_NAME = "4.42.5016";
}
