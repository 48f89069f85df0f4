/*
 * Activity that passes its activity results and its destruction on to the channel cached by
 * ChannelFactory, so billing results reach that channel's helper.
 */
package com.dalvidor.worldwarfare.channels;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.onevcat.uniwebview.AndroidPlugin;

public class CustomActivity extends AndroidPlugin {
    static final String TAG = "AndroidChannel";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "Android Studio CustomActivity:" + requestCode + ", " + resultCode);

        IChannel channel = ChannelFactory.GetChannel(this.getApplication());

        // The channel is null when the package suffix matches no store; true means the channel's
        // helper handled the result.
        if(channel != null && channel.OnActivityResult(requestCode,resultCode,intent)){
            Log.d("AndroidChannels", "onActivityResult handled by IABUtil.");
        }

        Log.d(TAG, "Android Studio CustomActivity:Over");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Each destroy of this activity cleans the shared channel, releasing its receiver and
        // billing helper.
        IChannel channel = ChannelFactory.GetChannel(this.getApplication());
        if(channel!= null){
            channel.Clean();
        }
    }
}
