// Stand-in for the Corona runtime's CoronaRuntime: the runtime that runs an app's Lua code.
// As the runtime does, it lets Lua's require "name" create the plug-in class name.LuaLoader and
// call its invoke with the module name.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private final LuaState luaState;

	public CoronaRuntime(LuaState luaState) {
		this.luaState = luaState;
		luaState.load("table.insert(package.searchers, ...)", "=CoronaRuntime");
		luaState.pushJavaFunction(L -> {
			String loaderName = L.toString(1) + ".LuaLoader";
			try {
				L.pushJavaFunction((JavaFunction) Class.forName(loaderName).getConstructor().newInstance());
			} catch (ClassNotFoundException e) {
				L.pushString("\n\tno plug-in class '" + loaderName + "'");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return 1;
		});
		luaState.call(1, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
