package com.hp.eos.android.delegate;

/**
 * An object handed to Lua in place of its target.
 */
public interface Delegate {
    Object getTarget();

    void release();
}
