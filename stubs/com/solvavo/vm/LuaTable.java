// Stand-in for the host runtime's Lua table (the Lua app runtime is not rebuilt here): only the members
// that the widget calls.
package com.solvavo.vm;

import java.io.Serializable;
import java.util.Hashtable;

public class LuaTable implements Serializable {
    public Hashtable map;

    public LuaTable() {
        map = new Hashtable();
    }

    public LuaTable(int hashSize, float loadFactor) {
        map = new Hashtable(hashSize, loadFactor);
    }

    /** The value under key, or LuaNil.nil when there is none. */
    public Object getTable(Object key) {
        Object value = map.get(key);
        return value == null ? LuaNil.nil : value;
    }

    /** As in Lua, storing nil removes the entry. */
    public void setTable(Object key, Object value) {
        if (value == null || value == LuaNil.nil) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
