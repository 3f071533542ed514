package com.hp.eos.luajava;

/**
 * A Java object that Lua sees as a table of these fields.
 */
public interface LuaTableCompatible {
    LuaTable toLuaTable();
}
