/*
 * Unity player activity that reports low-memory and trim-memory events, with the trim level, to
 * the Vitals callback handler before Unity handles them.
 */
package games.my.whalekit.vitals;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Forwards memory callbacks to the Vitals callback handler before the default Unity handling.
 */
public class VitalsActivity extends UnityPlayerActivity {

    @Override
    public void onLowMemory() {
        Vitals.getCallbackHandler().OnLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Vitals.getCallbackHandler().OnTrimMemory(level);
        super.onTrimMemory(level);
    }
}
