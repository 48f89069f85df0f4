/*
 * Same C2D_MESSAGE permission constant as the cloudmessage package, shared under this package.
 */
package com.dalvidor.worldwarfare.cloudmessagemanager;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dalvidor.worldwarfare.googleplay.permission.C2D_MESSAGE";
    }
}
