package com.hp.eos.android.data;

import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * List wrapper that can be converted to a LuaTable.
 */
public class EOSList implements LuaTableCompatible {
	private List<Object> list;
	public EOSList(){
		list = new ArrayList<Object>(2);
	}
	public EOSList(List<Object> l){
		list = new ArrayList<Object>(l);
	}
	@Override
	public LuaTable toLuaTable() {
		LuaTable t = new LuaTable();
		// This is a shallow copy. Nested EOSList and EOSMap entries go in as they are, unlike
		// tolua(), which converts them.
		t.list.addAll(list);
		return t;
	}
	/**
	 * add a Map object to this list
	 * @return the map object	 
	 */
	public EOSMap addMap(){
		EOSMap m = new EOSMap();
		list.add(m);
		return m;						
	}
	/**
	 * add a List to this List
	 * @return  the list obejct
	 */
	public EOSList addList(){
		EOSList l = new EOSList();
		list.add(l);
		return l;						
	}
	/**
	 * Add a java object to the List  
	 * @param o the java object
	 * @return result
	 */
	public boolean add(Object o){
		// Nulls are refused and reported by returning false, so entries added here are never null.
		if(o!=null){
			this.list.add(o);
			return true;
		}
		return false;
	}
	public boolean remove(Object o){
		return this.list.remove(o);
	}
	public Object removeAt(int i){
		// An index out of range yields null, not an exception.
		if(i>=0&&i<this.list.size()){
			return this.list.remove(i);
		}
		return null;
	}
	public Object get(int i){
		if(i>=0&&i<this.list.size()){
			return this.list.get(i);
		}
		return null;
	}
	public boolean clear(){
		this.list.clear();
		return false;
	}
	public int size(){
		return this.list.size();
	} 
	/**list to string*/
	public String tostring(){
		JSONArray a = new JSONArray(this.tolua());
		return a.toString();
	} 
	/**
	 * get object of lua 
	 * @return lua List object.
	 */
	public List<Object> tolua(){
		List<Object> lua = new ArrayList<Object>(this.list.size());
		// Nested EOSList and EOSMap values are converted recursively, so the result holds plain
		// lists and EOSMap.tolua results, ready for JSONArray.
		for (Object o :list){
			if(o instanceof EOSList){
				EOSList el = (EOSList)o;
				lua.add(el.tolua());
			}else if( o instanceof EOSMap){
				EOSMap em = (EOSMap)o;
				lua.add(em.tolua());
			}else{
				lua.add(o);
			}
		}
		return lua; 
	}
}
