package com.hp.eos.android.utils;

/**
 * The object every app's Lua sees as the global "helper".
 */
public class LuaHelper {
}
