package com.hp.eos.luajava;

/**
 * Answers Lua's reads of keys the object's table does not hold.
 */
public interface LuaTableCompatibleIndex {
    /**
     * Returned by index when the object has no value for the key.
     */
    Object IGNORE_VALUE = new Object();

    Object index(Object key);
}
