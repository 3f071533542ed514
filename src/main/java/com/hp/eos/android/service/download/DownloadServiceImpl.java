package com.hp.eos.android.service.download;

import com.hp.eos.android.service.IService;

/**
 * Downloads for Lua. Lua calls its methods.
 */
public class DownloadServiceImpl implements IService {
}
