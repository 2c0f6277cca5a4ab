/*
 * Groups two permission name strings as constants so code can reference them without repeating the
 * literals.
 */
package com.beldavik.driver;

public final class Manifest {
  public static final class permission {
    public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    public static final String JPUSH_MESSAGE="com.beldavik.driver.permission.JPUSH_MESSAGE";
  }
}
