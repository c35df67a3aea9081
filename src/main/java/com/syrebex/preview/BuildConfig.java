package com.syrebex.preview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syrebex.preview";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "0.87.0";
  public static final String DISTRIBUTION = "direct";
  public static final boolean MOBILE_ACCESS_V5_ENABLED = true;
  public static final String MOBILE_V5_API_BASE_URL = "https://backend.example";
  public static final String MOBILE_V5_KEY_ID = "MOBILE_V5_KEY_ID_PLACEHOLDER";
  public static final String MOBILE_V5_PUBLIC_KEY_PEM = "-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEi8sQvmI21Q0+36zwCAYlMuueJevC\nVxbKkz8zVXgD/wvFc2isasHgCYJI7tIsA6WldHfchvkNTBkClzAGHwLmqQ==\n-----END PUBLIC KEY-----\n";
}
