/*
 * Holds one permission name string inside a nested permission class.
 */
package com.zensavio.akaseka.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
  }
}
