package com.hp.eos.luajava;

/**
 * Several results of one Java method, returned to Lua as that many values.
 */
public class PackedArray {
    public Object[] array;

    public PackedArray(Object... array) {
        this.array = array;
    }
}
