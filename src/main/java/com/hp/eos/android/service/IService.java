package com.hp.eos.android.service;

/**
 * A service of the registry. Lua calls its public methods by name.
 */
public interface IService {
}
