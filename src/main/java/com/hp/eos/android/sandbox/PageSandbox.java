/*
 * Gives one page its own Lua global environment inside the app's shared LuaState and runs the
 * page's scripts there. The constructor builds an environment table whose metatable holds the
 * page's globals and falls back to the app-level _GA table. It registers that table in the Lua
 * registry as envRef and wraps it in a PageLifecycle proxy. Script running, file lookup, scale and
 * version queries are handed to the owning AppSandbox, which gets envRef wherever code runs.
 * destroy undoes the constructor: it empties both tables, frees envRef and gives back the LuaState
 * reference taken with incrRef.
 */
package com.hp.eos.android.sandbox;

import android.util.Log;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.PageLifecycle;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.luajava.ILuaReference;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaJavaClosure;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang.NullArgumentException;

/**
 * Page沙盒环境
 *
 */
public class PageSandbox extends DefaultSandbox implements PageSandboxDelegate {

    /**
     * Built as "appId:pageId"; for example, app "mail" with page "inbox" gives "mail:inbox".
     */
    private final String scopeId; // 作用域ID

    private AppSandbox appSandbox; // 上一级AppSandbox引用
    private PageModel pageModel; // Page的Model数据

    /**
     * Registry reference to this page's environment table; destroy sets it to -2 once the
     * reference is freed.
     */
    public int envRef;

    private PagePanel page;

    /**
     * Proxy for calling lifecycle handlers defined in the environment table; null after destroy.
     */
    public PageLifecycle lifecycle;

    public PageSandbox(AppSandbox appSandbox, PageModel pageModel) {
        if (appSandbox == null) {
            throw new NullArgumentException("appSandbox");
        }
        if (pageModel == null) {
            throw new NullArgumentException("pageModel");
        }
        this.appSandbox = appSandbox;
        this.pageModel = pageModel;
        scopeId = new StringBuilder(String.valueOf(getAppId())).append(":").append(pageModel.getId()).toString();

        LuaState L = appSandbox.getLua();
        // Takes a reference on the shared state, which destroy gives back with decrRef; the lock
        // is held until the environment is registered.
        L.incrRef();
        L.lock();
        L.newTable();
        // The environment's _G field points to itself, so scripts that use _G see the page
        // environment rather than a shared global table.
        L.pushValue(-1);
        L.setField(-2, "_G");

        // Exposes this Java object to page scripts as the global "sandbox".
        L.pushObject(this);
        L.setField(-2, "sandbox");

        // 创建一个元表
        L.newTable();

        // 把上一级的 _GA 关联到元表，实现二级global继承
        // "_G"的上一级是"_GA"
        L.getGlobal("_GA");
        L.setField(-2, "_GA");

        // 设置"_MT"的"__index"元方法
        L.pushJavaClosure(new LuaJavaClosure() {
            @Override
            public int closeure(LuaState L) {
                // Arguments are the environment (1) and the key (2), and the metatable lands at
                // index 3. Lookup goes raw environment fields first, then the metatable, then _GA.
                // For example, reading "print" when no page script has set it misses the metatable
                // and returns _GA.print.
                L.getMetaTable(1);

                L.pushValue(2); // 将key压入栈
                L.getTable(-2); // 取得_MT的key
                if (L.isNil(-1)) {
                    // _MT中不存在
                    // 改为取得_MT的"_GA"，并取得key
                    L.pop(1);
                    L.getField(3, "_GA");
                    L.pushValue(2);
                    L.getTable(-2);
                }

                return 1;
            }
        });
        L.setField(-2, "__index");

        // 设置"_MT"的"__newindex"元方法
        L.pushJavaClosure(new LuaJavaClosure() {
            @Override
            public int closeure(LuaState L) {
                // Arguments are environment (1), key (2) and value (3), and the metatable sits at
                // index 4. This only fires for keys missing from the environment's raw fields, so
                // page globals are stored in the metatable, not the environment.
                L.getMetaTable(1);

                if (L.type(2) == LuaState.LUA_TSTRING) {
                    L.pushValue(2); // 将key压入栈
                    L.getTable(4); // 取得_MT中原有的值

                    if (L.isJavaObject(-1)) {
                        Object ins = L.toObject(-1);

                        // 如果栈顶是Java对象，并且和第3个参数不同则释放旧对象的引用
                        if (!(L.isJavaObject(3) && L.toObject(3) == ins)) {
                            if (ins instanceof ILuaReference) {
                                ILuaReference insr = (ILuaReference) ins;
                                // -2 marks a reference that is already freed, so an old object's
                                // registry slot is freed only once; an object assigned again to
                                // the same name keeps its reference.
                                if (insr.getRef() != -2) {
                                    L.LunRef(LuaState.REGISTRYINDEX, insr.getRef());
                                    insr.setRef(-2);
                                }
                            }
                        }
                    }

                    L.pop(1);
                }

                L.pushValue(2); // 数据压栈
                L.pushValue(3); // 数据压栈
                // Stored for non-string keys too; assigning nil removes the entry from the
                // metatable.
                L.setTable(4); // 数据赋值到_MT

                return 0;
            }
        });
        L.setField(-2, "__newindex");

        // env._MT lets scripts reach the metatable that holds their globals.
        L.pushValue(-1);
        L.setField(-3, "_MT");

        // 设置元表
        L.setMetaTable(-2);

        // 注册环境表到注册表
        envRef = L.Lref(LuaState.REGISTRYINDEX);
        L.unlock();

        // Built after unlock; the proxy reaches the environment through envRef.
        lifecycle = (PageLifecycle) LuaProxyBuilder.buildProxy(PageLifecycle.class, L, envRef);
    }

    @Override
    public String getScopeId() {
        return scopeId;
    }

    @Override
    public String getPageId() {
        return pageModel.getId();
    }

    @Override
    @Deprecated
    public String getAppPath() {
        return appSandbox.getAppPath();
    }

    @Override
    @Deprecated
    public String getDataPath() {
        return appSandbox.getDataPath();
    }

    @Override
    public String getAppId() {
        return appSandbox.getAppId();
    }

    @Override
    public String getAppVersion() {
        return appSandbox.getAppVersion();
    }

    /**
     * Runs each script of the page model in order, inside this page's environment, using the
     * absolute path as chunk name. A missing file is logged and skipped; a null read result is
     * skipped silently.
     */
    public void loadScripts() {
        for (ScriptModel scm : pageModel.getScripts()) {
            File scriptFile = appSandbox.resolveFile(scm.getSrc());
            if (scriptFile.exists()) {
                byte[] data = FileCache.readFile(scriptFile);
                if (data != null) {
                    runLuaDataDirect(data, scriptFile.getAbsolutePath());
                }
            } else {
                Log.d(TAG, scriptFile.getAbsolutePath() + " does not exist!");
            }
        }
    }

    @Override
    public AppSandbox getAppSandbox() {
        return appSandbox;
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return appSandbox.getGlobalSandbox();
    }

    public File getRawFile(String path) {
        return appSandbox.getRawFile(path);
    }

    public File getFolder(String path) {
        return appSandbox.getFolder(path);
    }

    public File getFile(String path) {
        return appSandbox.getFile(path);
    }

    public File resolveRawFile(String uri) {
        return appSandbox.resolveRawFile(uri);
    }

    public File resolveFile(String uri) {
        // Returns null once destroy has cleared appSandbox.
        return appSandbox != null ? appSandbox.resolveFile(uri) : null;
    }

    public File getDataFolder(String path) {
        return appSandbox.getDataFolder(path);
    }

    public File getDataFile(String path) {
        return appSandbox.getDataFile(path);
    }

    public void runLuaBufferDirect(String buff, String name) {
        appSandbox.runLuaBufferDirect(buff, name, envRef);
    }

    public void runLuaDataDirect(byte[] buff, String name) {
        appSandbox.runLuaDataDirect(buff, name, envRef);
    }

    /**
     * Runs the function on the calling thread, the same as executeDirect.
     */
    public void execute(LuaFunction func, Object... args) {
        executeDirect(func, args);
    }

    public void executeDirect(LuaFunction func, Object... args) {
        func.executeWithoutReturnValue(args);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public String toString() {
        return String.format("<PageSandbox id=%s appId=%s>", getPageId(), getAppId());
    }

    @Override
    public void destroy() {

        // 从当前的app移除
        appSandbox.removePageSandbox(this);

        // 将环境表引用移除，里面的数据全部释放
        LuaState L = appSandbox.getLua();
        L.lock();
        int oldTop = L.getTop();
        L.rawGetI(LuaState.REGISTRYINDEX, envRef);
        int envIndex = L.getTop();
        // 取得元表
        L.getMetaTable(-1);
        int metatableIndex = L.getTop();

        // Keys are gathered before any are cleared, so no writes happen while next() is walking
        // the table.
        ArrayList<Object> list = new ArrayList<Object>();

        // 清空元表数据
        L.pushNil();
        // Each next() call leaves the key and its value on the stack; popping the value keeps the
        // key for the following step.
        while (L.next(metatableIndex) != 0) {
            Object key = L.toObject(-2);
            list.add(key);
            L.pop(1);
        }
        for (Object key : list) {
            L.pushObject(key);
            L.pushNil();
            L.setTable(metatableIndex);
        }
        // Pops the now-empty metatable and detaches it, so the environment no longer reaches _GA
        // or the two closures.
        L.pop(1);
        L.pushNil();
        L.setMetaTable(envIndex);

        list.clear();
        // 清空env数据
        L.pushNil();
        while (L.next(envIndex) != 0) {
            Object key = L.toObject(-2);
            list.add(key);
            L.pop(1);
        }
        for (Object key : list) {
            L.pushObject(key);
            L.pushNil();
            L.setTable(envIndex);
        }

        // Restores the stack, then frees the registry slot; -2 is the same freed marker used in
        // __newindex.
        L.setTop(oldTop);
        L.LunRef(LuaState.REGISTRYINDEX, envRef);
        envRef = -2;
        L.unlock();
        // A full collection runs after unlock, then decrRef balances the incrRef from the
        // constructor.
        L.gc(LuaState.LUA_GC.LUA_GCCOLLECT, 0);
        L.decrRef();
        appSandbox = null;
        lifecycle = null;
    }

    public PageModel getPageModel() {
        return pageModel;
    }

    /**
     * setField goes through __newindex, so a name that is not already a raw environment field
     * (such as _G, sandbox or _MT) is stored in the metatable, just like a script assignment.
     */
    public void pushGlobalObject(String name, Object obj) {
        LuaState L = appSandbox.getLua();
        L.rawGetI(LuaState.REGISTRYINDEX, envRef);
        L.pushObject(obj);
        L.setField(-2, name);
        L.pop(1);
    }

    public PagePanel getPage() {
        return page;
    }

    public void setPage(PagePanel page) {
        this.page = page;
    }

    @Override
    public float getScale() {
        return appSandbox.getScale();
    }

    @Override
    public float getFontScale() {
        return appSandbox.getFontScale();
    }

    /**
     * 转换成 LuaTable 对象
     *
     * @return 字段信息
     */
    @Override
    public LuaTable toLuaTable() {
        // Adds app identity, the deprecated path fields and the scope ID to the base table's map.
        LuaTable table = super.toLuaTable();
        // 扩展字段
        table.map.put("appId", getAppId());
        table.map.put("appVersion", getAppVersion());
        table.map.put("appPath", getAppPath());
        table.map.put("dataPath", getDataPath());
        table.map.put("scopeId", getScopeId());
        return table;
    }

    public LuaState getState() {
        return appSandbox.getLua();
    }

    @Override
    public String _LUA_resolveFile(String path) {
        return appSandbox._LUA_resolveFile(path);
    }

    @Override
    public int eval(String script) {
        // Runs the text in this page's environment with no chunk name, and always returns 1
        // whatever the script does.
        runLuaBufferDirect(script, null);
        return 1;
    }

}
