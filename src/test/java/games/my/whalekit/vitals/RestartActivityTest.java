/*
 * Tests both halves of RestartActivity: checkAndRestartIfNeeded, which restarts only while
 * VitalsPreloadingActivity is not yet initialised, and the activity itself, which relaunches the
 * preloading activity as a launcher entry and then asks the JVM to exit. Each test installs a
 * SecurityManager whose exit check throws ExitTrapped, so exits() can turn the exit request into a
 * boolean instead of losing the test run. The static _isInitialized flag is set by reflection to
 * choose the branch.
 */
package games.my.whalekit.vitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RestartActivityTest {
    /** Thrown instead of ending the JVM. */
    private static class ExitTrapped extends SecurityException {
    }

    @Before
    public void trapExit() {
        // checkPermission is a no-op so every other permission check still passes; only the exit
        // check refuses.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
    }

    @After
    public void restoreExit() {
        // Removing the manager after each test lets the test runner itself exit normally later.
        System.setSecurityManager(null);
    }

    private static void setInitialized(boolean initialized) throws Exception {
        Field field = VitalsPreloadingActivity.class.getDeclaredField("_isInitialized");
        field.setAccessible(true);
        field.setBoolean(null, initialized);
    }

    private static boolean exits(Runnable action) {
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            // The trap may arrive wrapped in another RuntimeException, so the whole cause chain is
            // searched; any exception without ExitTrapped in it is rethrown so real failures still
            // fail the test.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitTrapped) return true;
            }
            throw e;
        }
    }

    @Test
    public void checkAndRestartIfNeededRestartsAFreshProcessOnly() throws Exception {
        setInitialized(false);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(exits(() -> RestartActivity.checkAndRestartIfNeeded(caller)));
        Intent restart = shadowOf(caller).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(caller.isFinishing());

        // With the flag set, an initialised process must neither exit nor start any activity.
        setInitialized(true);
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(exits(() -> RestartActivity.checkAndRestartIfNeeded(later)));
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void restartActivityRelaunchesPreloadingAsLauncherAndExits() {
        ActivityController<RestartActivity> controller = Robolectric.buildActivity(RestartActivity.class);
        // Only onCreate runs here, and the exit request is expected inside it.
        assertTrue(exits(controller::create));
        Intent relaunch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VitalsPreloadingActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the expected flags checks that all three are set while allowing any others.
        assertEquals(flags, relaunch.getFlags() & flags);
        assertTrue(controller.get().isFinishing());
    }
}
