/*
 * Contract that cloud message backends implement; CloudMessageAdapter supplies its Init.
 */
package com.dalvidor.worldwarfare.cloudmessage;

import android.app.Activity;

public interface ICloudMessage
{
    void Init(Activity activity,String callbackGameobjectName);

    void OnResume();

    void OnPause();

    String GetToken();
}
