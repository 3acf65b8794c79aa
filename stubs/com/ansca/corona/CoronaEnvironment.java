// Stand-in for the Corona runtime's CoronaEnvironment: the host hands it the activity that the
// runtime runs in, and tells the runtime listeners that plug-ins add when the runtime exits.
package com.ansca.corona;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
	private static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
	private static Activity coronaActivity;

	/**
	 * Listeners only ever get onExiting here, not the runtime's other events.
	 */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	public static void setCoronaActivity(Activity activity) {
		coronaActivity = activity;
	}

	public static Activity getCoronaActivity() {
		return coronaActivity;
	}

	public static Context getApplicationContext() {
		return coronaActivity.getApplicationContext();
	}

	/** Tells each runtime listener that the runtime exits, and forgets them. */
	public static void exit(CoronaRuntime runtime) {
		for (CoronaRuntimeListener listener : listeners)
			listener.onExiting(runtime);
		listeners.clear();
	}
}
