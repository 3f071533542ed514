/*
 * Implements a Java dynamic-proxy handler that forwards each interface call to a Lua function
 * stored in a table held in the Lua registry under the reference given at construction. Each call
 * locks the shared state, opens a new Lua thread and looks up the method by its name, or failing
 * that by its snake_case form. Void methods are resumed as a coroutine; the others are called
 * through pcall for one result. Missing results become false, zero or null to suit the return
 * type, and any Lua failure is thrown only after the lock and reference are released.
 */
package com.hp.eos.luajava.proxy;

import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.luajava.LuaState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class LuaProxyObject implements InvocationHandler {
	/**
	 * The state is shared with other users, so each call holds its lock for the whole Lua
	 * exchange.
	 */
	private final LuaState state ;
	/**
	 * Registry reference of the Lua table holding the implementing functions.
	 */
	private final int env;
	public LuaProxyObject(LuaState state ,int tableRef){
		this.state = state;
		this.env = tableRef;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable 
	{
		if(state == null || !state.isValid()){
			throw new RuntimeException("state is null or not valid!");
		}
		LuaErrorException error = null;
		String methodName = method.getName();
		Class<?> returnType = method.getReturnType();

		state.incrRef();
		state.lock();
		Object returnValue = null;
		try {
			System.out.println("invoke newThread "+ methodName);
			LuaState ls  = state.newThread();

			// Pushes the implementing table; its stack slot is kept as envIndex for both lookups
			// below.
			ls.rawGetI(LuaState.REGISTRYINDEX, this.env);
			int envIndex = ls.getTop();
			state.pop(1);
			ls.getField(envIndex, methodName);
			boolean isFunction = ls.isFunction(-1);
			
			if(!isFunction){
				ls.pop(1);
				// fall back to the snake_case form of the camelCase name
				StringBuilder sb = new StringBuilder();
				// For example, "onItemClick" becomes "on_item_click", since each capital letter is
				// replaced by an underscore and its lower-case form.
				for(int i = 0 ;i < methodName.length();i++){
					char c = methodName.charAt(i);
					if(Character.isUpperCase(c)){
						sb.append("_").append(Character.toLowerCase(c));
					}else{
						sb.append(c);
					}
				}
				ls.getField(envIndex, sb.toString());
				isFunction = ls.isFunction(-1);
				if(!isFunction){
					ls.pop(1);
				}
			}
			if(isFunction){
				// The function sits at this slot, so after pcall its single result lands here.
				// With the function at 5 and two arguments pushed, pcall(2, 1, 0) leaves the
				// result at 5.
				int calcTop = ls.getTop();
				int n = 0;
				if(args != null){
					for(Object a:args){
						ls.pushObject(a);
					}
					n = args.length;
				}
				if(returnType == void.class || returnType == Void.class){
					// resume without return value
					int r = ls.resumeForCoroutine(state, n);
					// Only codes above 1 count as failure, so a finished or yielded coroutine is
					// not an error.
					if(r > 1){
						error = new LuaErrorException(ls.toString(-1));
					}
				}else{
					// pcall with return value
					int retCode = ls.pcall(n, 1, 0);
					if(retCode == 0){
						int topAfterCall = ls.getTop();
						if(topAfterCall >= calcTop){
							returnValue = ls.toObject(calcTop);
						}
						ls.unbindThreadTable();
					}else{
						DialogService.dialogService.alert("lua error (proxy)" , ls.toString(-1) , "ok");
						System.err.println("Lua Error: " + ls.toString(-1));
						ls.unbindThreadTable();
						error = new LuaErrorException(ls.toString(-1));
					}
				}
			}else{
				System.out.println("notice - method was not implemented. - "+methodName);
				error = new LuaErrorException(String.format("Method (%s) Not Found", methodName));
				ls.unbindThreadTable();
			}
			// Proxy unboxing of a null for a primitive return type would throw, so false or the
			// type's zero is substituted.
			if(returnValue == null){
				// return value is null;
				if(returnType == boolean.class){
					returnValue = false;
				}else if(returnType == int.class ||
						returnType == long.class ||
						returnType == float.class ||
						returnType == double.class||
						returnType == short.class ||
						returnType == byte.class  ||
						returnType == char.class){
					// the type's own zero, which the proxy unboxes
					returnValue = returnType == char.class ? Character.valueOf((char) 0)
							: LuaState.convertLuaNumber(Double.valueOf(0), returnType);
				}else{
					returnValue = null;
				}
			}else{
				//returnValue is not null;
				if(returnType == String.class && !(returnValue instanceof String)){
					// A Lua number or table handed back for a String method is turned into its
					// toString form.
					returnValue = returnValue.toString();
				}
			
			}
		} finally {
			// The lock and reference count are released before any throw, so error paths release
			// them too, an exception on the way included.
			state.unlock();
			state.decrRef();
		}
		// Thrown only here, after finally has released the lock and reference, so a Lua error
		// reaches the caller as a LuaErrorException.
		if(error != null){
			throw error;
		}else{
			return returnValue;
		}
				
	}

}
