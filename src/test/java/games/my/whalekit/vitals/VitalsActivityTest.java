/*
 * Checks that VitalsActivity forwards onLowMemory and onTrimMemory to whatever
 * Vitals.getCallbackHandler returns, first with a recording handler and then with the logging
 * fallback.
 */
package games.my.whalekit.vitals;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VitalsActivityTest {

    @After
    public void unregister() {
        // The handler is static, so it is cleared after every test; otherwise the recording
        // handler would leak into the next test and hide the logging fallback.
        Vitals.setCallbackHandler(null);
    }

    @Test
    public void memoryEventsReachTheRegisteredHandler() {
        List<String> events = new ArrayList<>();
        Vitals.setCallbackHandler(new Vitals.CallbackHandler() {
            @Override
            public void OnLowMemory() {
                events.add("low");
            }

            @Override
            public void OnTrimMemory(int level) {
                events.add("trim " + level);
            }
        });
        VitalsActivity activity = Robolectric.buildActivity(VitalsActivity.class).setup().get();

        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        // List equality checks that each event arrived exactly once, in call order, with the trim
        // level passed through unchanged.
        assertEquals(List.of("low", "trim " + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW), events);
    }

    @Test
    public void memoryEventsWithoutHandlerAreHandled() {
        VitalsActivity activity = Robolectric.buildActivity(VitalsActivity.class).setup().get();

        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);

        // The logging fallback writes one line per event under the Vitals tag, so two events give
        // two entries.
        assertEquals(2, ShadowLog.getLogsForTag("Vitals").size());
    }
}
