// Stand-in for the Corona runtime's CoronaLua. This plug-in never makes a Lua reference (its
// listener reference stays -1, which Lua's unref ignores), so the stand-in has nothing to release.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {
	public static void deleteRef(LuaState luaState, int ref) {
	}
}
