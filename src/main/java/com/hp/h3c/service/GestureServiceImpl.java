package com.hp.h3c.service;

import com.hp.eos.android.service.IService;

/**
 * Keeps the gesture password (registered as "gestureService"). Lua calls its methods.
 */
public class GestureServiceImpl implements IService {
}
