package plugin.moreInfo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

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

	/** Runs Lua code after moreInfo = require "plugin.moreInfo"; returns the code's first result as a string. */
	private String run(String code) {
		lua.load("local moreInfo = require 'plugin.moreInfo'\nreturn tostring((function() " + code + " end)())", "=test");
		lua.call(0, 1);
		return lua.toString(-1);
	}

	@Test
	public void requireGivesTheLibraryOfItsSixteenFunctions() {
		assertEquals("getBatteryLevel getBatteryState getColorMode getKeyboardSize getMaxTextureMemorySize"
				+ " getMaxTextureMemoryUnits getNetworkStatus getPlatform getSettingFontSize getTotalFreeSpace"
				+ " getTotalSpace init isBluetoothEnabled isHeadsetPluggedIn isMusicPlaying isMuted",
				run("local names = {}"
						+ " for name, f in pairs(moreInfo) do if type(f) == 'function' then names[#names + 1] = name end end"
						+ " table.sort(names) return table.concat(names, ' ')"));
	}
}
