package com.hp.eos.luajava;

/**
 * Told when Lua collects its value of the object.
 */
public interface LuaTableCompatibleGC {
    void __gc();
}
