package com.hp.eos.luajava;

/**
 * Takes Lua's writes of keys the object's table does not hold; returns whether it took the value.
 */
public interface LuaTableCompatibleNewIndex {
    boolean newindex(Object key, Object value);
}
