package plugin.moreInfo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

import device.ShadowGpu;
import device.ShadowKeyboardDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: plays the Corona runtime under Robolectric and runs the app's main.lua against the
 * plug-in. Run it with: mvn -B test -Dtest=MoreInfoExample
 */
@RunWith(RobolectricTestRunner.class)
public class MoreInfoExample {
	@Test
	public void runMainLua() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set first: CoronaEnvironment.getApplicationContext fails until an activity is set.
		CoronaEnvironment.setCoronaActivity(activity);

		// The device: battery at 45 of 50 and charging, a 1024 MiB data volume with 256 MiB
		// available, Wi-Fi, the GPU's limits and a 200 pixel keyboard shown.
		Context context = activity.getApplicationContext();
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// ShadowStatFs blocks are 4096 bytes: 262144 total and 65536 available give the MiB above.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 100000, 65536);
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowGpu.setTextureLimits(16, 4096);
		ShadowKeyboardDisplay.setKeyboardHeight(200);

		LuaState lua = new LuaState();
		CoronaRuntime runtime = new CoronaRuntime(lua);
		// display has to exist before main.lua runs; the keyboard size scales the 200 pixels by
		// 480 / 470.
		lua.load("display = {actualContentWidth = 320, actualContentHeight = 480}", "=runtime");
		lua.call(0, 0);
		// Read from the test classpath root; getResourceAsStream gives null if main.lua is absent,
		// failing here.
		lua.load(new String(getClass().getResourceAsStream("/main.lua").readAllBytes(), UTF_8), "=main.lua");
		lua.call(0, 0);
		// Runs the runtime listeners added during the run.
		CoronaEnvironment.exit(runtime);
	}
}
