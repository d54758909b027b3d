/*
 * Holds the app's custom permission name as a string constant.
 */
package com.welvavik.android.lolo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welvavik.android.lolo.permission.C2D_MESSAGE";
    }
}
