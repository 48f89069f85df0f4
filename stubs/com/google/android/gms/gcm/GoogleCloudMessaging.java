// Stand-in for Google Cloud Messaging (play-services-gcm is not served by any registry reached
// here): the scope that a GCM token is asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
