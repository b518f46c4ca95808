/*
 * Forces a cold restart through two process exits. doRestart launches this activity in a new task
 * and kills the current process. onCreate, running in the new process, launches
 * VitalsPreloadingActivity as if from the launcher and exits again, so preloading starts in a
 * fresh process where isInitialized is false.
 */
package games.my.whalekit.vitals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

/**
 * Helper Activity for restarting the app from a cold state.
 * Use if you've found out that preloading was incomplete, so VitalsPreloadingActivity has to be launched again
 * in a fresh process.
 * <p>The check is not automatic; call {@link #checkAndRestartIfNeeded(Context)} manually.
 * @see #checkAndRestartIfNeeded(Context)
 */
public class RestartActivity extends Activity
{
	static final String TAG = "Restart";

	/**
	 * Modifies and returns the given intent rather than a copy; CLEAR_TASK together with NEW_TASK
	 * removes the existing task's activities before the relaunch.
	 */
	public static Intent makeRestartLauncherMainIntent(Intent intent) {
		return intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	/**
	 * @param context {@link Activity} or {@link android.app.Application} context.
	 */
	public static void checkAndRestartIfNeeded(Context context) {
		// isInitialized stays false until VitalsPreloadingActivity.onCreate has run in this
		// process, so a process that started anywhere else triggers a restart.
		if (!VitalsPreloadingActivity.isInitialized()) {
			Log.i(RestartActivity.TAG, "VitalsPreloadingActivity is in uninitialized state. Performing cold start to mitigate.");
			doRestart(context);
		} else {
			Log.i(RestartActivity.TAG, "VitalsPreloadingActivity is initialized, no need to restart.");
		}
	}

	/**
	 * No need to check {@link VitalsPreloadingActivity#isInitialized()} - just immediately start cold relaunch activity.
	 * @param context {@link Activity} or {@link android.app.Application} context.
	 */
	public static void doRestart(Context context) {
		Intent restart = new Intent(context, RestartActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
			.setPackage(context.getPackageName());

		Log.i(TAG, "Restart requested. Current pid: "  + Process.myPid());

		context.startActivity(restart);
		// Finishing the calling activity keeps it out of the back stack; an Application context
		// has nothing to finish.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}

		// Kill ourselves to make sure it's a cold start
		Runtime.getRuntime().exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Simulate regular launcher intent
		Intent relaunch = makeRestartLauncherMainIntent(new Intent(this, VitalsPreloadingActivity.class))
			.setPackage(getPackageName());

		Log.i(TAG, "Restart activity created. Pid: " + Process.myPid());

		startActivity(relaunch);
		finish();
		Runtime.getRuntime().exit(0);
	}
}
