package com.hp.eos.luajava;

/**
 * A Java function pushed to Lua; it reads its arguments from L and returns how many results it
 * pushed.
 */
public interface LuaJavaClosure {
    int closeure(LuaState L);
}
