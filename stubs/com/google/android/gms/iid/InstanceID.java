// Stand-in for GCM's InstanceID (play-services-iid is not served by any registry reached here): an
// id kept in the app's preferences, and a token made from it that stays the same for one sender.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new InstanceID(id);
    }

    /** Blocks, as GCM's does: call it off the UI thread. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity)) throw new IOException("INVALID_SENDER");
        String key = id + "/" + authorizedEntity + "/" + scope;
        // The token is made locally without network access, while GCM's comes from Google's
        // servers.
        return id + ":" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
