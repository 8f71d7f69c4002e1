package com.lorrozo.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrozo.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.13";
  public static final int VERSION_CODE = 145;
  public static final Map<String, String> PROPS = new HashMap<String, String>() {{
      put("restEndpoint", "https://rest.service.example");
      }};

}
