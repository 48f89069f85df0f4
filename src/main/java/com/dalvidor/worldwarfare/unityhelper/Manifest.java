/*
 * Copy of the shared C2D_MESSAGE permission constant for the helper package.
 */
package com.dalvidor.worldwarfare.unityhelper;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dalvidor.worldwarfare.googleplay.permission.C2D_MESSAGE";
    }
}
