/*
 * Holds a Lua registry reference and a count on its LuaState; unref releases the slot and that
 * count once, even when finalize calls it again.
 */
package com.hp.eos.luajava;

class LuaRef {
	public Integer ref;

	protected final LuaState state;
	
	boolean decrRefed = false;
	
	LuaRef(LuaState luaState) {
		state = luaState;
		state.incrRef();
		
		decrRefed = false;
		// -2 marks "no reference"
		ref = -2;
	}
	
	public void unref() {
		if (ref.intValue() != -2) {
			state.LunRef(LuaState.REGISTRYINDEX, ref);
			ref = -2;
		}
		
		if (!decrRefed) {
			decrRefed = true;
			state.decrRef();
		}
	}
	
	public boolean isValid() {
		return ref.intValue() != -2;
	}
	
	@Override
	protected void finalize() throws Throwable {
		unref();
		super.finalize();
	}
}
