package com.hp.eos.android.service;

/**
 * The locale of the device. Lua calls its methods.
 */
public class LUA_LocaleService implements IService {
}
