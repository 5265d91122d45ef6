// Stand-in for a function of the host runtime's Lua code: what the Lua handler calls.
package com.solvavo.vm;

public interface LuaFunction {
    void call(Object... args);
}
