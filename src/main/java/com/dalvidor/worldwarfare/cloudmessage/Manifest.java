/*
 * Holds one permission name constant, the same string the other Manifest classes hold.
 */
package com.dalvidor.worldwarfare.cloudmessage;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dalvidor.worldwarfare.googleplay.permission.C2D_MESSAGE";
    }
}
