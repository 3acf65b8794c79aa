/*
 * Exposes Android device information to Lua as a Corona plugin library. When Lua requires the
 * module, invoke registers one named function per nested class under the requested module name.
 * Each call reads a system service, the battery broadcast, storage statistics, OpenGL limits or
 * the activity window, and pushes the answer onto the Lua stack. The init function copies the
 * display content size from Lua into two static fields, and getKeyboardSize relies on those to
 * convert pixels into content units, so init must run first. The constructor subscribes the
 * instance to runtime lifecycle events, and only onExiting does work.
 */
package plugin.moreInfo;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.net.InetAddress;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.moreInfo"
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	// This corresponds to the event name, e.g. [Lua] event.name
	private static final String EVENT_NAME = "moreInfo";
	/**
	 * Hold the last keyboard size computed by getKeyboardSize, in content units; only that
	 * function writes and pushes them.
	 */
	private double keyWidth = 0;
	private double keyHeight = 0;
	/**
	 * Static and set only by init; until init runs they stay 0, so getKeyboardSize reports 0 for
	 * both sizes.
	 */
	private static double actualWidth;
	private static double actualHeight;

	/**
	 * Constructor
	 */
	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	// Lua listener reference
	private int fListener = -1;

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 *
	 * @param L 		Reference to the Lua state that the require() function was called from.
	 * @return 			Returns the number of values that the require() function will return.
	 * <p>
	 * 					Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new init (),
			new getBatteryLevel(),
			new getBatteryState(),
			new getTotalSpace(),
			new getTotalFreeSpace(),
			new getNetworkStatus(),
			new getPlatform(),
			new isHeadsetPluggedIn(),
			new getMaxTextureMemoryUnits(),
			new getMaxTextureMemorySize(),
			new isMuted(),
			new isMusicPlaying(),
			new isBluetoothEnabled(),
			new getKeyboardSize(),
			new getSettingFontSize(),
			new getColorMode(),
		};
		// require passes the module name as its first argument, so the library is registered under
		// whatever name Lua asked for.
		String libName = L.toString( 1 );
		// Fills the library table with the functions and leaves it on the stack, which is the
		// single value returned to require.
		L.register(libName, luaFunctions);

		return 1;
	}

	/**
	 * Called when the Corona runtime is exiting.
	 *
	 * @param runtime 	Reference to the CoronaRuntime object being unloaded.
	 */
	@Override
	@SuppressWarnings("unused")
	public void onExiting(CoronaRuntime runtime)
	{
		// Remove the Lua listener reference.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Reset so the field again marks that no reference is held.
		fListener = -1;
	}

	private class init implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Reads display.actualContentHeight and then display.actualContentWidth; each lookup
			// pushes the display table and the field value, and Lua discards these leftovers
			// because the function returns 0.
			luaState.getGlobal("display");
			luaState.pushString("actualContentHeight");
			luaState.getTable(-2);
			actualHeight = luaState.toNumber(-1);
			luaState.getGlobal("display");
			luaState.pushString("actualContentWidth");
			luaState.getTable(-2);
			actualWidth = luaState.toNumber(-1);

			// Return no results.
			return 0;
		}
	}

	private class getBatteryLevel implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getBatteryLevel";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Registering a null receiver for the battery broadcast does not subscribe; it returns
			// the last sticky battery intent, read fresh on each call.
			Intent batteryIntent = CoronaEnvironment.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra("level", -1);
			int scale = batteryIntent.getIntExtra("scale", -1);

			// Level is scaled to a percentage: level 45 out of scale 100 gives 45.0, and level 3
			// out of scale 4 gives 75.0.
			double batteryLevel = ( (float)level / (float)scale ) * 100.0d;

			luaState.pushNumber(batteryLevel);

			return 1;

		}
	}

	private class getBatteryState implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getBatteryState";
		}

		@Override
		public int invoke(LuaState luaState) {
			Intent batteryStatus = CoronaEnvironment.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			String state;

			// Only charging and full are told apart; discharging, not charging, unknown or a
			// missing extra all report "unplugged".
			if(status == BatteryManager.BATTERY_STATUS_CHARGING)
				state = "charging";
			else if(status == BatteryManager.BATTERY_STATUS_FULL)
				state = "full";
			else
				state = "unplugged";

			luaState.pushString(state);

			return 1;
		}
	}

	private class getTotalSpace implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getTotalSpace";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Statistics are for the internal data partition, not external storage.
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			// Both factors are long so the byte count does not overflow int, and dividing by
			// 1048576 gives whole mebibytes, truncated. For example, 4096-byte blocks times
			// 7,000,000 blocks is 28,672,000,000 bytes, which becomes 27343.
			long totalSpace = (blockSize*totalBlocks)/1048576;

			luaState.pushNumber(totalSpace);

			return 1;
		}
	}

	private class getTotalFreeSpace implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getTotalFreeSpace";
		}

		@Override
		public int invoke(LuaState luaState) {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long blockSize = stat.getBlockSize();
			// Counts only blocks available to applications, so it can be lower than the
			// partition's raw free count.
			long freeBlocks = stat.getAvailableBlocks();
			long freeSpace = (blockSize*freeBlocks)/1048576;

			luaState.pushNumber(freeSpace);

			return 1;
		}
	}

	private class getNetworkStatus implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getNetworkStatus";
		}

		@Override
		public int invoke(LuaState luaState) {
			ConnectivityManager connectivityManager = (ConnectivityManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when no network is active, which the first test below treats as no internet.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			String status;

			// isInternetAvailable does a blocking host name lookup on the calling thread, so a
			// slow resolver delays this Lua call; it runs only after the active network reports
			// connected.
			if (networkInfo != null && networkInfo.isConnected() && isInternetAvailable()) {
				// Connected types other than wifi and mobile fall through to the last branch.
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					status = "wifi";
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && isInternetAvailable()) {
					status = "celluar";
				} else {
					status = "";
				}
			} else {
				status = "no internet";
			}

			luaState.pushString(status);

			return 1;
		}
	}

	private class getPlatform implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getPlatform";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Constant answer for this Android build of the library.
			luaState.pushString("android");

			return 1;
		}
	}

	private class isMuted implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isMuted";
		}

		@Override
		public int invoke(LuaState luaState) {
			AudioManager audioManager = (AudioManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Only the music stream volume is checked; a zero level counts as muted even if other
			// streams are audible.
			boolean muted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;

			luaState.pushBoolean(muted);

			return 1;
		}
	}

	private class isMusicPlaying implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isMusicPlaying";
		}

		@Override
		public int invoke(LuaState luaState) {
			AudioManager audioManager = (AudioManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

			// True while any app is playing music, not only this one.
			luaState.pushBoolean(audioManager.isMusicActive());

			return 1;
		}
	}

	private class isHeadsetPluggedIn implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isHeadsetPluggedIn";
		}

		@Override
		public int invoke(LuaState luaState) {
			AudioManager audioManager = (AudioManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);


			// Reports wired headsets only.
			luaState.pushBoolean(audioManager.isWiredHeadsetOn());

			return 1;
		}
	}

	private class getMaxTextureMemoryUnits implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getMaxTextureMemoryUnits";
		}

		@Override
		public int invoke(LuaState luaState) {
			int[] value = new int[1];

			// Reports how many texture image units a fragment shader can sample, not an amount of
			// memory; like any glGet call it needs a current GL context on the calling thread.
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, value, 0);

			luaState.pushInteger(value[0]);

			return 1;
		}
	}

	private class getMaxTextureMemorySize implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getMaxTextureMemorySize";
		}

		@Override
		public int invoke(LuaState luaState) {
			int[] value = new int[1];
			// Reports the largest texture width or height, in texels, that the driver accepts.
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);

			luaState.pushInteger(value[0]);

			return 1;
		}
	}

	private class isBluetoothEnabled implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isBluetoothEnabled";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Null on devices without Bluetooth hardware, which then report false.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
				luaState.pushBoolean(true);
			else
				luaState.pushBoolean(false);

			return 1;
		}
	}

	private class getKeyboardSize implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getKeyboardSize";
		}

		@Override
		public int invoke(LuaState luaState) {
			Rect rect = new Rect();
			CoronaEnvironment.getCoronaActivity().getWindow().getDecorView().getRootView().getWindowVisibleDisplayFrame(rect);

			DisplayMetrics metrics = new DisplayMetrics();
			CoronaEnvironment.getCoronaActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Full display size in pixels, used both to measure the covered area and as the
			// denominator when converting to content units.
			int height = metrics.heightPixels;
			int width = metrics.widthPixels;

			CoronaEnvironment.getCoronaActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

			// The visible frame excludes the area covered by the keyboard, so the display below
			// its bottom is the covered size in pixels. For example, a 2000 pixel tall display
			// with a visible frame ending at 1200 gives 800.
			double displayHeight = (height - rect.bottom);
			// Width not covered by the visible frame; with a full-width frame, for example left 0
			// and right 1080 on a 1080 pixel display, this is 0.
			double displayWidth =  (width - (rect.right - rect.left));

			// Converts pixels to Corona content units by the ratio of content size to pixel size:
			// with actualHeight 960 and a 2000 pixel tall display, 800 covered pixels become 384.
			keyWidth = (actualWidth/width) * displayWidth;
			keyHeight = (actualHeight/height) * displayHeight;

			// Width is returned first, then height.
			luaState.pushNumber(keyWidth);
			luaState.pushNumber(keyHeight);

			return 2;
		}
	}

	private class getSettingFontSize implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getSettingFontSize";
		}

		@Override
		public int invoke(LuaState luaState) {
			// The user's text size setting as a multiplier: 1.0 at the default, above 1 for larger
			// settings.
			float actualFontScale = CoronaEnvironment.getCoronaActivity().getResources().getConfiguration().fontScale;
			luaState.pushNumber(actualFontScale);

			return 1;
		}
	}

	private class getColorMode implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getColorMode";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Masking keeps only the night bits of uiMode; both the "no" and "undefined" night
			// values report "light".
			int nightModeFlags = CoronaEnvironment.getCoronaActivity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

			if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
				luaState.pushString("dark");
			} else {
				luaState.pushString("light");
			}

			return 1;
		}
	}

	/**
	 * Resolves a fixed public host name; any exception, such as a failed lookup, yields false.
	 */
	public boolean isInternetAvailable() {
		try {
			InetAddress ipAddr = InetAddress.getByName("google.com");
			return !ipAddr.equals("");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lifecycle callbacks the constructor's listener registration subscribes to; they do nothing
	 * here.
	 */
	@Override
	public void onLoaded(CoronaRuntime coronaRuntime) {}

	@Override
	public void onStarted(CoronaRuntime coronaRuntime) {}

	@Override
	public void onSuspended(CoronaRuntime coronaRuntime) {}

	@Override
	public void onResumed(CoronaRuntime coronaRuntime) {}
}
