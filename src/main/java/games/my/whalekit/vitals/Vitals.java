/*
 * Entry point for the Unity side: its C# proxy registers a CallbackHandler here, and
 * VitalsActivity reports memory events to it. Until one is registered, events are logged.
 */
package games.my.whalekit.vitals;

import android.util.Log;

public class Vitals {
    private static final String VITALS_TAG = "Vitals";

    /**
     * Implemented on the Unity side by an AndroidJavaProxy.
     */
    public interface CallbackHandler {
        void OnLowMemory();

        void OnTrimMemory(int level);
    }

    private static final CallbackHandler LOGGING_HANDLER = new CallbackHandler() {
        @Override
        public void OnLowMemory() {
            Log.i(VITALS_TAG, "OnLowMemory");
        }

        @Override
        public void OnTrimMemory(int level) {
            Log.i(VITALS_TAG, "OnTrimMemory level=" + level);
        }
    };

    private static volatile CallbackHandler _callbackHandler;

    public static void setCallbackHandler(CallbackHandler handler) {
        _callbackHandler = handler;
    }

    public static CallbackHandler getCallbackHandler() {
        CallbackHandler handler = _callbackHandler;
        return handler != null ? handler : LOGGING_HANDLER;
    }
}
