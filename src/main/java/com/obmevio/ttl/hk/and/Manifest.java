package com.obmevio.ttl.hk.and;

/**
 * Wrapper class for AndroidManifest.xml
 */
public final class Manifest {

    /**
     * Custom permissions declared by the app
     */
    public static final class permission { //@formatter:off
        /**
         * Must match the permission name declared in the manifest; a mismatch breaks messaging
         * authorization.
         */
        public static final String C2D_MESSAGE = "com.obmevio.ttl.hk.and.permission.C2D_MESSAGE";
    } //@formatter:on
}
