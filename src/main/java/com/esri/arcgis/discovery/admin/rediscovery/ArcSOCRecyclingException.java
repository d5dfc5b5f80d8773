/*
 * Unchecked exception offering the usual RuntimeException constructors, plus a class-wide
 * initialized flag that loading the class sets to true and any caller can change; only the
 * four-argument constructor consults the flag, before logging.
 */
package com.esri.arcgis.discovery.admin.rediscovery;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;

public class ArcSOCRecyclingException extends RuntimeException {

  /**
   * Class-wide, not per instance; false only before the static block runs or after
   * setInitialized(false).
   */
  private static boolean initialized;
  // Marks the class as initialized once it is loaded.
  static {
    if (needsInitialization()) {
      setInitialized(true);
    }
  }

  public ArcSOCRecyclingException() {
    super();
  }

  public ArcSOCRecyclingException(final String message) {
    super(message);
  }

  public ArcSOCRecyclingException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public ArcSOCRecyclingException(final Throwable cause) {
    super(cause);
  }

  public ArcSOCRecyclingException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
    // The static block has already run before any constructor, so this logs only after
    // setInitialized(false); it passes a three-element array of nulls.
    if (needsInitialization()) {
      AgsadminLogCode.log(new String[3]);
    }
  }

  public static void setInitialized(final boolean initialized) {
    ArcSOCRecyclingException.initialized = initialized;
  }

  public static boolean getInitialized() {
    return initialized;
  }

  /**
   * Inverse of getInitialized; used by both the static block and the four-argument constructor.
   */
  public static boolean needsInitialization() {
    return !getInitialized();
  }
}
