// Replacement of JNLua's JavaFunction, written from its callers: a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	/** Called with the call's arguments on the state's stack; returns how many values from the top go back to Lua. */
	int invoke(LuaState luaState);
}
