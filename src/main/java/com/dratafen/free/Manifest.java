/*
 * Holds the permission name string constant under the app's package.
 */
package com.dratafen.free;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dratafen.free.permission.C2D_MESSAGE";
    }
}
