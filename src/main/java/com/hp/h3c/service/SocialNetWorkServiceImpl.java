package com.hp.h3c.service;

import com.hp.eos.android.service.IService;

/**
 * Shares to social networks (registered as "socialnetwork"). Lua calls its methods.
 */
public class SocialNetWorkServiceImpl implements IService {
}
