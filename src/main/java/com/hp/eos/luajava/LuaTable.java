package com.hp.eos.luajava;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a Java object as Lua sees them: list holds the values of keys 1..n, map the named
 * ones.
 */
public class LuaTable {
    public Map<String, Object> map = new HashMap<String, Object>();

    public List<Object> list = new ArrayList<Object>();
}
