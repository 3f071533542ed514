/*
 * Contract for objects that carry an integer Lua reference and a collection hook.
 */
package com.hp.eos.luajava;

public interface ILuaReference {
    void setRef(int ref);

    int getRef();

    void __gc();
    
}
