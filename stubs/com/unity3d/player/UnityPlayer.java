// Stand-in for the Unity engine's UnityPlayer (not served by any registry): each message that the
// Java side sends to a Unity object is printed as one line on standard output.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String text) {
        System.out.println("UnitySendMessage " + object + "." + method + " " + text);
    }
}
