package com.hp.eos.android.conf;

/**
 * Where the storage home is: AUTO takes external storage when it is mounted.
 */
public enum Storage {
	AUTO
}
