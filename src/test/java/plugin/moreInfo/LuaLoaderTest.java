package plugin.moreInfo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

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

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private final LuaState lua = new LuaState();
	private CoronaRuntime runtime;

	@Before
	public void startRuntime() {
		CoronaEnvironment.setCoronaActivity(Robolectric.buildActivity(Activity.class).setup().get());
		runtime = new CoronaRuntime(lua);
	}

	@After
	public void exitRuntime() {
		CoronaEnvironment.exit(runtime);
	}

	private static Context context() {
		return CoronaEnvironment.getApplicationContext();
	}

	/** Runs Lua code after moreInfo = require "plugin.moreInfo" and leaves its results on the stack. */
	private LuaState run(String code) {
		lua.load("local moreInfo = require 'plugin.moreInfo'\n" + code, "=test");
		lua.call(0, -1);
		return lua;
	}

	@Test
	public void requireGivesTheLibraryOfItsSixteenFunctions() {
		assertEquals("getBatteryLevel getBatteryState getColorMode getKeyboardSize getMaxTextureMemorySize"
				+ " getMaxTextureMemoryUnits getNetworkStatus getPlatform getSettingFontSize getTotalFreeSpace"
				+ " getTotalSpace init isBluetoothEnabled isHeadsetPluggedIn isMusicPlaying isMuted",
				run("local names = {}"
						+ " for name, f in pairs(moreInfo) do if type(f) == 'function' then names[#names + 1] = name end end"
						+ " table.sort(names) return table.concat(names, ' ')").toString(-1));
	}

	@Test
	public void mutedWhenTheMusicVolumeIsZero() {
		AudioManager audio = context().getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		assertEquals("true", run("return tostring(moreInfo.isMuted())").toString(-1));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertEquals("false", run("return tostring(moreInfo.isMuted())").toString(-1));
	}

	@Test
	public void textureLimitsComeFromTheGpu() {
		ShadowGpu.setTextureLimits(16, 4096);
		LuaState results = run("return moreInfo.getMaxTextureMemoryUnits(), moreInfo.getMaxTextureMemorySize()");
		assertEquals(16, results.toNumber(-2), 0);
		assertEquals(4096, results.toNumber(-1), 0);
	}

	@Test
	public void keyboardSizeIsTheCoveredPartOfTheDisplayInContentUnits() {
		ShadowKeyboardDisplay.setKeyboardHeight(200);
		try {
			// Robolectric's display is 320 x 470 pixels.
			LuaState results = run("display = {actualContentWidth = 320, actualContentHeight = 480}"
					+ " moreInfo.init() return moreInfo.getKeyboardSize()");
			assertEquals(0, results.toNumber(-2), 0);
			assertEquals(480.0 / 470 * 200, results.toNumber(-1), 1e-9);
		} finally {
			ShadowKeyboardDisplay.setKeyboardHeight(0);
		}
	}
}
