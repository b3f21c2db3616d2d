package com.ixrivex.app;

/**
 * Constantes de build por canal.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixrivex.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "directa";
    /** Canal con actualizador nativo (Actualizador). */
    public static final boolean ACTUALIZADOR = true;
    public static final String MANIFEST_URL = Actualizador.MANIFEST;
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1";
}
