/*
 * Exposes the app-specific message permission name as a compile-time string constant.
 */
package com.velrotor.reader.template;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.wemobilise.viborgfolkeblad.digitalnewspaper.permission.C2D_MESSAGE";
    }
}
