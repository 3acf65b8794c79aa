// Replacement of JNLua's LuaState, written from its callers: it hands the Lua work on to LuaJ.
// The globals are LuaJ's standard globals. Each call from Lua into a JavaFunction gets a fresh
// stack holding the call's arguments (index 1 is the first, a negative index counts from the top).
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	private List<LuaValue> stack = new ArrayList<>();

	private LuaValue get(int index) {
		return stack.get(index > 0 ? index - 1 : stack.size() + index);
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	/** The string or number at the index as a string; null for any other value. */
	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	/** The number at the index, or a string that converts to one; 0 for any other value. */
	public double toNumber(int index) {
		return get(index).tonumber().todouble();
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushJavaFunction(JavaFunction function) {
		push(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> caller = stack;
				stack = new ArrayList<>();
				for (int i = 1; i <= args.narg(); i++)
					push(args.arg(i));
				try {
					int results = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - results, stack.size()).toArray(new LuaValue[0]));
				} finally {
					stack = caller;
				}
			}
		});
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	/** Pops a key and pushes the value of the table at the index (counted before the pop) under that key. */
	public void getTable(int index) {
		LuaValue table = get(index);
		push(table.get(pop()));
	}

	/** Pushes a table of the functions under their names, also stored as package.loaded[moduleName]. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			module.set(function.getName(), pop());
		}
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}

	/** Compiles a chunk of Lua and pushes it as a function. */
	public void load(String chunk, String chunkName) {
		// A syntax error throws LuaJ's LuaError here, where JNLua throws LuaSyntaxException.
		push(globals.load(chunk, chunkName));
	}

	/** Pops a function and its arguments, calls it and pushes its results, all of them when returnCount is -1. */
	public void call(int argCount, int returnCount) {
		LuaValue[] args = new LuaValue[argCount];
		for (int i = argCount - 1; i >= 0; i--)
			args[i] = pop();
		// A Lua error comes out as LuaJ's LuaError here, where JNLua throws LuaRuntimeException.
		Varargs results = pop().invoke(args);
		int count = returnCount < 0 ? results.narg() : returnCount;
		for (int i = 1; i <= count; i++)
			push(results.arg(i));
	}
}
