/*
 * Tests the plug-in's Lua module under Robolectric: each test fakes one piece of device state (a
 * sticky battery broadcast, StatFs stats, a connectivity, audio, Bluetooth, GPU or keyboard
 * shadow, or a configuration), then runs a Lua chunk that requires the module and reads the
 * returned values off the stack. Before each test an activity is installed and a CoronaRuntime is
 * wrapped around the one LuaState, so require can find the plug-in; after each, the runtime exit
 * tells the listeners the plug-in registered.
 */
package plugin.moreInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

import device.ShadowGpu;
import device.ShadowKeyboardDisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own Lua globals; within a
	 * test, results pile up on the stack, which is why they are read by negative index from the
	 * top.
	 */
	private final LuaState lua = new LuaState();
	private CoronaRuntime runtime;

	@Before
	public void startRuntime() {
		// Must come before anything calls context(), since getApplicationContext reads the
		// activity set here.
		CoronaEnvironment.setCoronaActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// The constructor adds a package searcher, so require 'plugin.moreInfo' creates
		// plugin.moreInfo.LuaLoader.
		runtime = new CoronaRuntime(lua);
	}

	@After
	public void exitRuntime() {
		// exit also clears the static listener list, so listeners do not carry over into the next
		// test.
		CoronaEnvironment.exit(runtime);
	}

	private static Context context() {
		return CoronaEnvironment.getApplicationContext();
	}

	/** Runs Lua code after moreInfo = require "plugin.moreInfo" and leaves its results on the stack. */
	private LuaState run(String code) {
		lua.load("local moreInfo = require 'plugin.moreInfo'\n" + code, "=test");
		// A return count of -1 pushes every result, so a chunk returning two values leaves them at
		// -2 and -1.
		lua.call(0, -1);
		return lua;
	}

	@Test
	public void requireGivesTheLibraryOfItsSixteenFunctions() {
		// The names are sorted because pairs visits keys in no fixed order; only function values
		// are counted.
		assertEquals("getBatteryLevel getBatteryState getColorMode getKeyboardSize getMaxTextureMemorySize"
				+ " getMaxTextureMemoryUnits getNetworkStatus getPlatform getSettingFontSize getTotalFreeSpace"
				+ " getTotalSpace init isBluetoothEnabled isHeadsetPluggedIn isMusicPlaying isMuted",
				run("local names = {}"
						+ " for name, f in pairs(moreInfo) do if type(f) == 'function' then names[#names + 1] = name end end"
						+ " table.sort(names) return table.concat(names, ' ')").toString(-1));
	}

	@Test
	public void batteryLevelIsThePercentOfTheScale() {
		// Level over scale as a percent: 45 / 50 = 0.9, so 90.
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		assertEquals(90, run("return moreInfo.getBatteryLevel()").toNumber(-1), 1e-4);
	}

	private String batteryState(int status) {
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
		return run("return moreInfo.getBatteryState()").toString(-1);
	}

	@Test
	public void batteryStateIsChargingFullOrElseUnplugged() {
		assertEquals("charging", batteryState(BatteryManager.BATTERY_STATUS_CHARGING));
		assertEquals("full", batteryState(BatteryManager.BATTERY_STATUS_FULL));
		assertEquals("unplugged", batteryState(BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	@Test
	public void storageIsInMebibytesAndFreeCountsTheAvailableBlocks() {
		// The expectations imply 4096-byte blocks: 262144 blocks make 1024 MiB in total, and the
		// 65536 available blocks make 256 MiB, whereas the 100000 free blocks would give 390.625.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 100000, 65536);
		LuaState results = run("return moreInfo.getTotalSpace(), moreInfo.getTotalFreeSpace()");
		assertEquals(1024, results.toNumber(-2), 0);
		assertEquals(256, results.toNumber(-1), 0);
	}

	private String networkStatus(Integer type) {
		// A null type sets no active network at all, which is the "no internet" case.
		shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		return run("return moreInfo.getNetworkStatus()").toString(-1);
	}

	@Test
	public void networkStatusNamesTheConnectedNetwork() {
		assertEquals("wifi", networkStatus(ConnectivityManager.TYPE_WIFI));
		assertEquals("celluar", networkStatus(ConnectivityManager.TYPE_MOBILE));
		// A connected network that is neither Wi-Fi nor mobile gives an empty string.
		assertEquals("", networkStatus(ConnectivityManager.TYPE_ETHERNET));
		assertEquals("no internet", networkStatus(null));
	}

	@Test
	public void platformIsAndroid() {
		assertEquals("android", run("return moreInfo.getPlatform()").toString(-1));
	}

	@Test
	public void headsetIsPluggedIn() {
		context().getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		// tostring turns the boolean into a string, because toString gives null for a Lua boolean.
		assertEquals("true", run("return tostring(moreInfo.isHeadsetPluggedIn())").toString(-1));
	}

	@Test
	public void musicIsPlayingWhileItsStreamIsActive() {
		shadowOf(context().getSystemService(AudioManager.class)).setIsMusicActive(true);
		assertEquals("true", run("return tostring(moreInfo.isMusicPlaying())").toString(-1));
	}

	@Test
	public void bluetoothIsEnabledOrNot() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertEquals("true", run("return tostring(moreInfo.isBluetoothEnabled())").toString(-1));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals("false", run("return tostring(moreInfo.isBluetoothEnabled())").toString(-1));
		// With Bluetooth reported unsupported the answer is also false.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("false", run("return tostring(moreInfo.isBluetoothEnabled())").toString(-1));
	}

	@Test
	@Config(fontScale = 1.3f)
	public void fontSizeIsTheSettingsFontScale() {
		// The fontScale in @Config becomes the configuration's font scale, compared within 1e-6.
		assertEquals(1.3, run("return moreInfo.getSettingFontSize()").toNumber(-1), 1e-6);
	}

	@Test
	public void colorModeIsDarkAtNightAndElseLight() {
		assertEquals("light", run("return moreInfo.getColorMode()").toString(-1));
		RuntimeEnvironment.setQualifiers("+night");
		// A freshly built activity picks up the night qualifier, so it is installed before asking
		// again.
		CoronaEnvironment.setCoronaActivity(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals("dark", run("return moreInfo.getColorMode()").toString(-1));
	}

	@Test
	public void mutedWhenTheMusicVolumeIsZero() {
		AudioManager audio = context().getSystemService(AudioManager.class);
		// Music stream volume 0 counts as muted; 5 does not.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		assertEquals("true", run("return tostring(moreInfo.isMuted())").toString(-1));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertEquals("false", run("return tostring(moreInfo.isMuted())").toString(-1));
	}

	@Test
	public void textureLimitsComeFromTheGpu() {
		// ShadowGpu answers glGetIntegerv with 16 image units and a 4096 texture size.
		ShadowGpu.setTextureLimits(16, 4096);
		LuaState results = run("return moreInfo.getMaxTextureMemoryUnits(), moreInfo.getMaxTextureMemorySize()");
		assertEquals(16, results.toNumber(-2), 0);
		assertEquals(4096, results.toNumber(-1), 0);
	}

	@Test
	public void keyboardSizeIsTheCoveredPartOfTheDisplayInContentUnits() {
		// ShadowKeyboardDisplay takes 200 pixels off the bottom of the display's rect; it is
		// static, so the finally block puts it back to 0 for the other tests.
		ShadowKeyboardDisplay.setKeyboardHeight(200);
		try {
			// Robolectric's display is 320 x 470 pixels.
			LuaState results = run("display = {actualContentWidth = 320, actualContentHeight = 480}"
					+ " moreInfo.init() return moreInfo.getKeyboardSize()");
			assertEquals(0, results.toNumber(-2), 0);
			// The height is scaled from pixels to content units: 480 / 470 * 200 is about 204.26;
			// the width is expected to be 0.
			assertEquals(480.0 / 470 * 200, results.toNumber(-1), 1e-9);
		} finally {
			ShadowKeyboardDisplay.setKeyboardHeight(0);
		}
	}
}
