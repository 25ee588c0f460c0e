/*
 * Exposes the MAPS_RECEIVE permission name as a compile-time string constant.
 */
package com.alvitec;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.alvitec.permission.MAPS_RECEIVE";
    }
}
