/*
 * Holds the package-scoped permission name for cloud-to-device messages.
 */
package com.melritix.android.si.enus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melritix.android.si.enus.permission.C2D_MESSAGE";
    }
}
