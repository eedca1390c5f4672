/*
 * Holds the name of the custom read permission for this package's provider.
 */
package com.jalnovia.harmony;

public final class Manifest {
  public static final class permission {
    public static final String READ_PROVIDER="com.jalnovia.harmony.androidtv.provider.READ_PROVIDER";
  }
}
