/*
 * Holds the MAPS_RECEIVE permission name as a string constant for code to reference.
 */
package com.dortevo;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.dortevo.permission.MAPS_RECEIVE";
    }
}
