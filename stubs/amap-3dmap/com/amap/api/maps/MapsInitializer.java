/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    static ExceptionLogger logger;

    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean shown, boolean contains) {}

    public static void updatePrivacyAgree(Context context, boolean agreed) {}

    public static void setProtocol(int protocol) {}

    public static void setExceptionLogger(ExceptionLogger exceptionLogger) { logger = exceptionLogger; }
}
