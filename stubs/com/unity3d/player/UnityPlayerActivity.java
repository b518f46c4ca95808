/*
 * Stand-in for the Unity engine's UnityPlayerActivity: sets UnityPlayer.currentActivity on
 * creation, as the engine does, and nothing else.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
