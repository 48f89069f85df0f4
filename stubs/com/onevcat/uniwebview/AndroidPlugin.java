// Stand-in for UniWebView's AndroidPlugin, the activity that the game's activity extends: here a
// plain Activity.
package com.onevcat.uniwebview;

import android.app.Activity;

public class AndroidPlugin extends Activity {
}
