/*
 * Holds the C2D_MESSAGE permission name constant for code in this package.
 */
package com.dalvidor.worldwarfare.googleplay;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dalvidor.worldwarfare.googleplay.permission.C2D_MESSAGE";
    }
}
