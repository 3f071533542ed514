package com.hp.eos.luajava;

/**
 * Given the calling Lua state for the time of a call from Lua, and null afterwards.
 */
public interface LuaTableCompatibleState {
    void setCurrentState(LuaState state);
}
