/*
 * JNI glue of com.hp.eos.luajava.LuaState over Debian's Lua 5.2.
 *
 * Java objects live in Lua as full userdata holding a JNI global reference, with one shared
 * metatable whose __index, __newindex and __gc call LuaJavaAPI. An object that Lua sees as a table
 * (LuaTableCompatible) is a plain table of its fields, tied to such a userdata through a weak
 * registry table, with a metatable of the same metamethods. The global functions of the Lua API
 * call the static entry points of LuaJavaAPI and LuaAndroidAPI with the calling lua_State.
 *
 * Operations that may run metamethods are run protected, so that no Lua error unwinds through Java
 * frames; a Java exception in a call from Lua becomes a Lua error in the calling Lua code.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

#define JN(name) Java_com_hp_eos_luajava_LuaState_##name
#define S(L) ((lua_State *) (intptr_t) (L))

#define OBJECT_META "luajava.object"
#define TABLE_META "luajava.table"
#define TABLE_OBJECTS "luajava.tables"
#define THREADS "luajava.threads"
#define ASSETS_PREFIX "/android_assets/"

typedef struct {
    jobject ref;
} JavaObject;

static JavaVM *jvm;

static jclass cLuaState, cApi, cAndroidApi;
static jclass cIndex, cNewIndex, cGc, cReference, cClosure;
static jmethodID mCanYield;
static jmethodID mIndexKey, mIndexNumber, mNewIndexKey, mNewIndexNumber, mGc, mInvoke, mReferenceGc;
static jmethodID mSetInterval, mClearInterval, mAsync, mJsonEncode, mJsonDecode;
static jmethodID mAnimation, mBusy, mSpace, mGetService, mAlert, mConfirm, mLuaError;
static jmethodID mLoadAsset, mLoadFile;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static JNIEnv *jenv(void) {
    JNIEnv *env = NULL;
    (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    if (local == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (jclass) (*env)->NewGlobalRef(env, local);
}

static jmethodID static_method(JNIEnv *env, jclass c, const char *name, const char *sig) {
    jmethodID m;
    if (c == NULL) {
        return NULL;
    }
    m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL) {
        (*env)->ExceptionClear(env);
    }
    return m;
}

/* Class references are taken here, inside a native method of LuaState, so that they come from
 * LuaState's class loader. LuaAndroidAPI may be absent: its functions then raise an error. */
JNIEXPORT void JNICALL JN(nInit)(JNIEnv *env, jclass c) {
    const char *J = "(J)I";
    cLuaState = (jclass) (*env)->NewGlobalRef(env, c);
    cApi = global_class(env, "com/hp/eos/luajava/LuaJavaAPI");
    cAndroidApi = global_class(env, "com/hp/eos/luajava/LuaAndroidAPI");
    cIndex = global_class(env, "com/hp/eos/luajava/LuaTableCompatibleIndex");
    cNewIndex = global_class(env, "com/hp/eos/luajava/LuaTableCompatibleNewIndex");
    cGc = global_class(env, "com/hp/eos/luajava/LuaTableCompatibleGC");
    cReference = global_class(env, "com/hp/eos/luajava/ILuaReference");
    cClosure = global_class(env, "com/hp/eos/luajava/LuaJavaClosure");

    mCanYield = static_method(env, c, "canYield", "(J)Z");
    mIndexKey = static_method(env, cApi, "index",
            "(JLcom/hp/eos/luajava/LuaTableCompatibleIndex;Ljava/lang/Object;)I");
    mIndexNumber = static_method(env, cApi, "index",
            "(JLcom/hp/eos/luajava/LuaTableCompatibleIndex;D)I");
    mNewIndexKey = static_method(env, cApi, "newindex",
            "(JLcom/hp/eos/luajava/LuaTableCompatibleNewIndex;Ljava/lang/Object;)I");
    mNewIndexNumber = static_method(env, cApi, "newindex",
            "(JLcom/hp/eos/luajava/LuaTableCompatibleNewIndex;D)I");
    mGc = static_method(env, cApi, "gc", "(JLcom/hp/eos/luajava/LuaTableCompatibleGC;)I");
    mInvoke = static_method(env, cApi, "invoke", "(JLjava/lang/Object;Ljava/lang/String;)I");
    mSetInterval = static_method(env, cApi, "setInterval", J);
    mClearInterval = static_method(env, cApi, "clearInterval", J);
    mAsync = static_method(env, cApi, "async", J);
    mJsonEncode = static_method(env, cApi, "jsonEncode", J);
    mJsonDecode = static_method(env, cApi, "jsonDecode", J);

    mAnimation = static_method(env, cAndroidApi, "animation", J);
    mBusy = static_method(env, cAndroidApi, "busy", J);
    mSpace = static_method(env, cAndroidApi, "space", J);
    mGetService = static_method(env, cAndroidApi, "registryGetService", J);
    mAlert = static_method(env, cAndroidApi, "alert", "(JI)I");
    mConfirm = static_method(env, cAndroidApi, "confirm", "(JI)I");
    mLuaError = static_method(env, cAndroidApi, "LuaError", J);
    mLoadAsset = static_method(env, cAndroidApi, "loadAsset", "(Ljava/lang/String;)[B");
    mLoadFile = static_method(env, cAndroidApi, "loadFile", "(Ljava/lang/String;)[B");

    if (cReference != NULL) {
        mReferenceGc = (*env)->GetMethodID(env, cReference, "__gc", "()V");
    }
}

JNIEXPORT jstring JNICALL JN(nVersion)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, LUA_RELEASE);
}

/* ---- Java objects in Lua */

static void push_java(JNIEnv *env, lua_State *L, jobject obj) {
    JavaObject *o = (JavaObject *) lua_newuserdata(L, sizeof(JavaObject));
    o->ref = (*env)->NewGlobalRef(env, obj);
    luaL_setmetatable(L, OBJECT_META);
}

/* The Java object at idx (a userdata of ours, or a table tied to one), or NULL. */
static jobject to_java(lua_State *L, int idx) {
    JavaObject *o = NULL;
    idx = lua_absindex(L, idx);
    if (lua_type(L, idx) == LUA_TUSERDATA) {
        o = (JavaObject *) luaL_testudata(L, idx, OBJECT_META);
    } else if (lua_type(L, idx) == LUA_TTABLE) {
        lua_getfield(L, LUA_REGISTRYINDEX, TABLE_OBJECTS);
        lua_pushvalue(L, idx);
        lua_rawget(L, -2);
        o = (JavaObject *) luaL_testudata(L, -1, OBJECT_META);
        lua_pop(L, 2);
    }
    return o == NULL ? NULL : o->ref;
}

/* Turns a pending Java exception into the message on top of L; returns whether there was one. */
static int take_exception(JNIEnv *env, lua_State *L) {
    jthrowable t;
    jclass c;
    jstring text;
    const char *chars;
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    t = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    c = (*env)->GetObjectClass(env, t);
    text = (jstring) (*env)->CallObjectMethod(env, t,
            (*env)->GetMethodID(env, c, "toString", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env) || text == NULL) {
        (*env)->ExceptionClear(env);
        lua_pushstring(L, "java exception");
    } else {
        chars = (*env)->GetStringUTFChars(env, text, NULL);
        lua_pushstring(L, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    return 1;
}

static jstring key_string(JNIEnv *env, lua_State *L, int idx) {
    return lua_type(L, idx) == LUA_TSTRING ? (*env)->NewStringUTF(env, lua_tostring(L, idx)) : NULL;
}

/* Calls a static int entry point; raises its exception as a Lua error. */
#define CALL_INT(result, env, L, frame, c, m, ...) do { \
        (*env)->PushLocalFrame(env, frame); \
        result = (*env)->CallStaticIntMethod(env, c, m, __VA_ARGS__); \
        if (take_exception(env, L)) { \
            (*env)->PopLocalFrame(env, NULL); \
            return lua_error(L); \
        } \
        (*env)->PopLocalFrame(env, NULL); \
    } while (0)

static int m_method(lua_State *L);

static int m_index(lua_State *L) {
    JNIEnv *env = jenv();
    jobject obj = to_java(L, 1);
    int n = 0;
    if (obj == NULL) {
        return 0;
    }
    if ((*env)->IsInstanceOf(env, obj, cIndex)) {
        if (lua_type(L, 2) == LUA_TNUMBER) {
            CALL_INT(n, env, L, 8, cApi, mIndexNumber, (jlong) (intptr_t) L, obj,
                    (jdouble) lua_tonumber(L, 2));
        } else {
            CALL_INT(n, env, L, 8, cApi, mIndexKey, (jlong) (intptr_t) L, obj,
                    key_string(env, L, 2));
        }
    }
    if (n == 0 && lua_type(L, 2) == LUA_TSTRING) {
        /* no such field: a method of the object */
        lua_pushvalue(L, 1);
        lua_pushvalue(L, 2);
        lua_pushcclosure(L, m_method, 2);
        n = 1;
    }
    return n;
}

static int m_newindex(lua_State *L) {
    JNIEnv *env = jenv();
    jobject obj = to_java(L, 1);
    int handled = 0;
    lua_settop(L, 3);
    if (obj != NULL && (*env)->IsInstanceOf(env, obj, cNewIndex)) {
        if (lua_type(L, 2) == LUA_TNUMBER) {
            CALL_INT(handled, env, L, 8, cApi, mNewIndexNumber, (jlong) (intptr_t) L, obj,
                    (jdouble) lua_tonumber(L, 2));
        } else {
            CALL_INT(handled, env, L, 8, cApi, mNewIndexKey, (jlong) (intptr_t) L, obj,
                    key_string(env, L, 2));
        }
    }
    if (!handled && lua_type(L, 1) == LUA_TTABLE) {
        lua_settop(L, 3);
        lua_rawset(L, 1);
    }
    return 0;
}

static int m_gc(lua_State *L) {
    JNIEnv *env = jenv();
    JavaObject *o = (JavaObject *) luaL_testudata(L, 1, OBJECT_META);
    if (o == NULL || o->ref == NULL) {
        return 0;
    }
    (*env)->PushLocalFrame(env, 8);
    if (mGc != NULL && (*env)->IsInstanceOf(env, o->ref, cGc)) {
        (*env)->CallStaticIntMethod(env, cApi, mGc, (jlong) (intptr_t) L, o->ref);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    if (mReferenceGc != NULL && (*env)->IsInstanceOf(env, o->ref, cReference)) {
        (*env)->CallVoidMethod(env, o->ref, mReferenceGc);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*env)->PopLocalFrame(env, NULL);
    (*env)->DeleteGlobalRef(env, o->ref);
    o->ref = NULL;
    return 0;
}

/* obj:name(...): the receiver is argument 1. A coroutine method answers 0 results and the
 * coroutine yields; Java resumes it with the results. */
static int m_method(lua_State *L) {
    JNIEnv *env = jenv();
    jobject obj = to_java(L, lua_upvalueindex(1));
    int n;
    if (obj == NULL) {
        return luaL_error(L, "the java object is gone");
    }
    CALL_INT(n, env, L, 16, cApi, mInvoke, (jlong) (intptr_t) L, obj,
            (*env)->NewStringUTF(env, lua_tostring(L, lua_upvalueindex(2))));
    if (n == 0 && !(*env)->IsInstanceOf(env, obj, cClosure)) {
        return lua_yield(L, 0);
    }
    return n;
}

static int m_closure(lua_State *L) {
    JNIEnv *env = jenv();
    jobject closure = to_java(L, lua_upvalueindex(1));
    int n;
    CALL_INT(n, env, L, 16, cApi, mInvoke, (jlong) (intptr_t) L, closure, (jstring) NULL);
    return n;
}

/* ---- global functions */

static int call_api(lua_State *L, jclass c, jmethodID m) {
    JNIEnv *env = jenv();
    int n;
    if (m == NULL) {
        return luaL_error(L, "this function is not available");
    }
    CALL_INT(n, env, L, 16, c, m, (jlong) (intptr_t) L);
    return n;
}

/* alert and confirm yield the calling coroutine until the user answers. */
static int call_dialog(lua_State *L, jmethodID m) {
    JNIEnv *env = jenv();
    int co, n;
    if (m == NULL) {
        return luaL_error(L, "this function is not available");
    }
    co = (*env)->CallStaticBooleanMethod(env, cLuaState, mCanYield, (jlong) (intptr_t) L);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        co = 0;
    }
    CALL_INT(n, env, L, 16, cAndroidApi, m, (jlong) (intptr_t) L, (jint) co);
    if (n == 0 && co) {
        return lua_yield(L, 0);
    }
    return n;
}

static int g_setInterval(lua_State *L) { return call_api(L, cApi, mSetInterval); }
static int g_clearInterval(lua_State *L) { return call_api(L, cApi, mClearInterval); }
static int g_async(lua_State *L) { return call_api(L, cApi, mAsync); }
static int g_jsonEncode(lua_State *L) { return call_api(L, cApi, mJsonEncode); }
static int g_jsonDecode(lua_State *L) { return call_api(L, cApi, mJsonDecode); }
static int g_animation(lua_State *L) { return call_api(L, cAndroidApi, mAnimation); }
static int g_busy(lua_State *L) { return call_api(L, cAndroidApi, mBusy); }
static int g_space(lua_State *L) { return call_api(L, cAndroidApi, mSpace); }
static int g_getService(lua_State *L) { return call_api(L, cAndroidApi, mGetService); }
static int g_alert(lua_State *L) { return call_dialog(L, mAlert); }
static int g_confirm(lua_State *L) { return call_dialog(L, mConfirm); }

/* A package searcher that reads modules through LuaAndroidAPI: "/android_assets/<p>" from the
 * assets, any other path from the file cache. */
static int searcher(lua_State *L) {
    JNIEnv *env = jenv();
    const char *name = luaL_checkstring(L, 1);
    const char *path, *end;
    if (mLoadAsset == NULL || mLoadFile == NULL) {
        lua_pushliteral(L, "\n\tno module loader");
        return 1;
    }
    name = luaL_gsub(L, name, ".", LUA_DIRSEP);
    lua_getglobal(L, "package");
    lua_getfield(L, -1, "path");
    path = lua_tostring(L, -1);
    while (path != NULL && *path != '\0') {
        const char *filename;
        jstring jpath;
        jbyteArray data;
        int asset;
        end = strchr(path, ';');
        if (end == NULL) {
            end = path + strlen(path);
        }
        if (end != path) {
            lua_pushlstring(L, path, end - path);
            filename = luaL_gsub(L, lua_tostring(L, -1), "?", name);
            asset = strncmp(filename, ASSETS_PREFIX, strlen(ASSETS_PREFIX)) == 0;
            (*env)->PushLocalFrame(env, 8);
            jpath = (*env)->NewStringUTF(env, asset ? filename + strlen(ASSETS_PREFIX) : filename);
            data = (jbyteArray) (*env)->CallStaticObjectMethod(env, cAndroidApi,
                    asset ? mLoadAsset : mLoadFile, jpath);
            (*env)->ExceptionClear(env);
            if (data != NULL) {
                jsize len = (*env)->GetArrayLength(env, data);
                jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
                int status;
                lua_pushfstring(L, "@%s", filename);
                status = luaL_loadbuffer(L, (const char *) bytes, len, lua_tostring(L, -1));
                (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
                (*env)->PopLocalFrame(env, NULL);
                if (status != LUA_OK) {
                    return luaL_error(L, "error loading module '%s' from file '%s':\n\t%s",
                            lua_tostring(L, 1), filename, lua_tostring(L, -1));
                }
                lua_pushstring(L, filename);
                return 2;
            }
            (*env)->PopLocalFrame(env, NULL);
            lua_pop(L, 2);
        }
        path = *end == ';' ? end + 1 : end;
    }
    lua_pushfstring(L, "\n\tno module '%s' in the assets or the file cache", lua_tostring(L, 1));
    return 1;
}

static const luaL_Reg globals[] = {
    {"setInterval", g_setInterval},
    {"clearInterval", g_clearInterval},
    {"async", g_async},
    {"jsonEncode", g_jsonEncode},
    {"jsonDecode", g_jsonDecode},
    {"animation", g_animation},
    {"busy", g_busy},
    {"space", g_space},
    {"alert", g_alert},
    {"confirm", g_confirm},
    {NULL, NULL}
};

static int panic(lua_State *L) {
    fprintf(stderr, "PANIC: unprotected error in call to Lua API (%s)\n", lua_tostring(L, -1));
    return 0;
}

static void new_metatable(lua_State *L, const char *name, int gc) {
    luaL_newmetatable(L, name);
    lua_pushcfunction(L, m_index);
    lua_setfield(L, -2, "__index");
    lua_pushcfunction(L, m_newindex);
    lua_setfield(L, -2, "__newindex");
    if (gc) {
        lua_pushcfunction(L, m_gc);
        lua_setfield(L, -2, "__gc");
    }
    lua_pop(L, 1);
}

JNIEXPORT jlong JNICALL JN(nNewState)(JNIEnv *env, jclass c) {
    lua_State *L = luaL_newstate();
    int i;
    lua_atpanic(L, panic);
    luaL_openlibs(L);

    new_metatable(L, OBJECT_META, 1);
    new_metatable(L, TABLE_META, 0);

    /* tables tied to their Java objects: weak keys */
    lua_newtable(L);
    lua_newtable(L);
    lua_pushliteral(L, "k");
    lua_setfield(L, -2, "__mode");
    lua_setmetatable(L, -2);
    lua_setfield(L, LUA_REGISTRYINDEX, TABLE_OBJECTS);

    /* coroutines started from Java, anchored while they run */
    lua_newtable(L);
    lua_setfield(L, LUA_REGISTRYINDEX, THREADS);

    lua_pushglobaltable(L);
    luaL_setfuncs(L, globals, 0);
    lua_pop(L, 1);
    lua_newtable(L);
    lua_pushcfunction(L, g_getService);
    lua_setfield(L, -2, "getService");
    lua_setglobal(L, "registry");

    /* the searcher goes second, after the preload one */
    lua_getglobal(L, "package");
    lua_getfield(L, -1, "searchers");
    for (i = (int) lua_rawlen(L, -1); i >= 2; i--) {
        lua_rawgeti(L, -1, i);
        lua_rawseti(L, -2, i + 1);
    }
    lua_pushcfunction(L, searcher);
    lua_rawseti(L, -2, 2);
    lua_pop(L, 2);
    return (jlong) (intptr_t) L;
}

JNIEXPORT void JNICALL JN(nClose)(JNIEnv *env, jclass c, jlong L) {
    lua_close(S(L));
}

JNIEXPORT jlong JNICALL JN(nMainThread)(JNIEnv *env, jclass c, jlong L) {
    lua_State *main;
    lua_rawgeti(S(L), LUA_REGISTRYINDEX, LUA_RIDX_MAINTHREAD);
    main = lua_tothread(S(L), -1);
    lua_pop(S(L), 1);
    return (jlong) (intptr_t) main;
}

/* ---- stack */

JNIEXPORT jint JNICALL JN(nAbsIndex)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return lua_absindex(S(L), idx);
}

JNIEXPORT jint JNICALL JN(nGetTop)(JNIEnv *env, jclass c, jlong L) {
    return lua_gettop(S(L));
}

JNIEXPORT void JNICALL JN(nSetTop)(JNIEnv *env, jclass c, jlong L, jint idx) {
    lua_settop(S(L), idx);
}

JNIEXPORT void JNICALL JN(nPushValue)(JNIEnv *env, jclass c, jlong L, jint idx) {
    lua_checkstack(S(L), 1);
    lua_pushvalue(S(L), idx);
}

JNIEXPORT void JNICALL JN(nPushNil)(JNIEnv *env, jclass c, jlong L) {
    lua_checkstack(S(L), 1);
    lua_pushnil(S(L));
}

JNIEXPORT void JNICALL JN(nPushBoolean)(JNIEnv *env, jclass c, jlong L, jboolean value) {
    lua_checkstack(S(L), 1);
    lua_pushboolean(S(L), value);
}

JNIEXPORT void JNICALL JN(nPushNumber)(JNIEnv *env, jclass c, jlong L, jdouble value) {
    lua_checkstack(S(L), 1);
    lua_pushnumber(S(L), value);
}

JNIEXPORT void JNICALL JN(nPushString)(JNIEnv *env, jclass c, jlong L, jbyteArray value) {
    jsize len = (*env)->GetArrayLength(env, value);
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    lua_checkstack(S(L), 1);
    lua_pushlstring(S(L), (const char *) bytes, len);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL JN(nPushJava)(JNIEnv *env, jclass c, jlong L, jobject value) {
    lua_checkstack(S(L), 1);
    push_java(env, S(L), value);
}

/* Ties the table on top to value. */
JNIEXPORT void JNICALL JN(nAttachJava)(JNIEnv *env, jclass c, jlong L, jobject value) {
    lua_State *l = S(L);
    lua_checkstack(l, 3);
    lua_getfield(l, LUA_REGISTRYINDEX, TABLE_OBJECTS);
    lua_pushvalue(l, -2);
    push_java(env, l, value);
    lua_rawset(l, -3);
    lua_pop(l, 1);
    luaL_setmetatable(l, TABLE_META);
}

JNIEXPORT void JNICALL JN(nPushClosure)(JNIEnv *env, jclass c, jlong L, jobject closure) {
    lua_checkstack(S(L), 2);
    push_java(env, S(L), closure);
    lua_pushcclosure(S(L), m_closure, 1);
}

JNIEXPORT void JNICALL JN(nNewTable)(JNIEnv *env, jclass c, jlong L) {
    lua_checkstack(S(L), 1);
    lua_newtable(S(L));
}

/* ---- protected table access */

static int p_gettable(lua_State *L) {
    lua_gettable(L, 1);
    return 1;
}

static int p_settable(lua_State *L) {
    lua_settable(L, 1);
    return 0;
}

static int p_concat(lua_State *L) {
    lua_concat(L, lua_gettop(L));
    return 1;
}

static void failed(lua_State *L) {
    fprintf(stderr, "Lua error: %s\n", lua_tostring(L, -1));
}

/* t[k] onto the stack, where t is at idx and k on top; k is replaced. */
static void get_table(lua_State *L, int idx) {
    idx = lua_absindex(L, idx);
    lua_checkstack(L, 4);
    lua_pushcfunction(L, p_gettable);
    lua_pushvalue(L, idx);
    lua_pushvalue(L, -3);
    if (lua_pcall(L, 2, 1, 0) != LUA_OK) {
        failed(L);
        lua_pop(L, 1);
        lua_pushnil(L);
    }
    lua_remove(L, -2);
}

/* t[k] = v, where t is at idx and k, v on top; both are popped. */
static void set_table(lua_State *L, int idx) {
    idx = lua_absindex(L, idx);
    lua_checkstack(L, 4);
    lua_pushcfunction(L, p_settable);
    lua_pushvalue(L, idx);
    lua_pushvalue(L, -4);
    lua_pushvalue(L, -4);
    if (lua_pcall(L, 3, 0, 0) != LUA_OK) {
        failed(L);
        lua_pop(L, 1);
    }
    lua_pop(L, 2);
}

static void push_key(JNIEnv *env, lua_State *L, jstring key) {
    const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
    lua_checkstack(L, 1);
    lua_pushstring(L, chars);
    (*env)->ReleaseStringUTFChars(env, key, chars);
}

JNIEXPORT void JNICALL JN(nGetField)(JNIEnv *env, jclass c, jlong L, jint idx, jstring key) {
    idx = lua_absindex(S(L), idx);
    push_key(env, S(L), key);
    get_table(S(L), idx);
}

JNIEXPORT void JNICALL JN(nSetField)(JNIEnv *env, jclass c, jlong L, jint idx, jstring key) {
    idx = lua_absindex(S(L), idx);
    push_key(env, S(L), key);
    lua_insert(S(L), -2);
    set_table(S(L), idx);
}

JNIEXPORT void JNICALL JN(nGetGlobal)(JNIEnv *env, jclass c, jlong L, jstring name) {
    lua_checkstack(S(L), 1);
    lua_pushglobaltable(S(L));
    JN(nGetField)(env, c, L, -1, name);
    lua_remove(S(L), -2);
}

JNIEXPORT void JNICALL JN(nSetGlobal)(JNIEnv *env, jclass c, jlong L, jstring name) {
    lua_checkstack(S(L), 1);
    lua_pushglobaltable(S(L));
    lua_insert(S(L), -2);
    JN(nSetField)(env, c, L, -2, name);
    lua_pop(S(L), 1);
}

JNIEXPORT void JNICALL JN(nGetTable)(JNIEnv *env, jclass c, jlong L, jint idx) {
    get_table(S(L), idx);
}

JNIEXPORT void JNICALL JN(nSetTable)(JNIEnv *env, jclass c, jlong L, jint idx) {
    set_table(S(L), idx);
}

JNIEXPORT void JNICALL JN(nRawGetI)(JNIEnv *env, jclass c, jlong L, jint idx, jint n) {
    lua_checkstack(S(L), 1);
    lua_rawgeti(S(L), idx, n);
}

JNIEXPORT void JNICALL JN(nRawSetI)(JNIEnv *env, jclass c, jlong L, jint idx, jint n) {
    lua_rawseti(S(L), idx, n);
}

JNIEXPORT void JNICALL JN(nRawSet)(JNIEnv *env, jclass c, jlong L, jint idx) {
    lua_rawset(S(L), idx);
}

JNIEXPORT jint JNICALL JN(nGetMetaTable)(JNIEnv *env, jclass c, jlong L, jint idx) {
    lua_checkstack(S(L), 1);
    return lua_getmetatable(S(L), idx);
}

JNIEXPORT jint JNICALL JN(nSetMetaTable)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return lua_setmetatable(S(L), idx);
}

JNIEXPORT jint JNICALL JN(nNext)(JNIEnv *env, jclass c, jlong L, jint idx) {
    lua_checkstack(S(L), 2);
    return lua_next(S(L), idx);
}

JNIEXPORT void JNICALL JN(nConcat)(JNIEnv *env, jclass c, jlong L, jint n) {
    lua_State *l = S(L);
    lua_checkstack(l, 1);
    lua_pushcfunction(l, p_concat);
    lua_insert(l, -(n + 1));
    if (lua_pcall(l, n, 1, 0) != LUA_OK) {
        failed(l);
        lua_pop(l, 1);
        lua_pushnil(l);
    }
}

JNIEXPORT void JNICALL JN(nXMove)(JNIEnv *env, jclass c, jlong from, jlong to, jint n) {
    lua_checkstack(S(to), n);
    lua_xmove(S(from), S(to), n);
}

/* ---- reading values */

JNIEXPORT jint JNICALL JN(nType)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return lua_type(S(L), idx);
}

JNIEXPORT jboolean JNICALL JN(nIsNumber)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return (jboolean) lua_isnumber(S(L), idx);
}

JNIEXPORT jdouble JNICALL JN(nToNumber)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return lua_tonumber(S(L), idx);
}

JNIEXPORT jboolean JNICALL JN(nToBoolean)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return (jboolean) lua_toboolean(S(L), idx);
}

/* The bytes of a string or number at idx (converted on a copy), or NULL. */
JNIEXPORT jbyteArray JNICALL JN(nToString)(JNIEnv *env, jclass c, jlong L, jint idx) {
    lua_State *l = S(L);
    size_t len;
    const char *s;
    jbyteArray bytes;
    int type = lua_type(l, idx);
    if (type != LUA_TSTRING && type != LUA_TNUMBER) {
        return NULL;
    }
    lua_checkstack(l, 1);
    lua_pushvalue(l, idx);
    s = lua_tolstring(l, -1, &len);
    bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) s);
    lua_pop(l, 1);
    return bytes;
}

JNIEXPORT jlong JNICALL JN(nToPointer)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return (jlong) (intptr_t) lua_topointer(S(L), idx);
}

JNIEXPORT jobject JNICALL JN(nToJava)(JNIEnv *env, jclass c, jlong L, jint idx) {
    jobject obj = to_java(S(L), idx);
    return obj == NULL ? NULL : (*env)->NewLocalRef(env, obj);
}

/* ---- references, threads, calls and chunks */

JNIEXPORT jint JNICALL JN(nRef)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return luaL_ref(S(L), idx);
}

JNIEXPORT void JNICALL JN(nUnref)(JNIEnv *env, jclass c, jlong L, jint idx, jint ref) {
    luaL_unref(S(L), idx, ref);
}

JNIEXPORT jlong JNICALL JN(nNewThread)(JNIEnv *env, jclass c, jlong L) {
    lua_State *l = S(L);
    lua_State *co;
    lua_checkstack(l, 4);
    co = lua_newthread(l);
    lua_getfield(l, LUA_REGISTRYINDEX, THREADS);
    lua_pushvalue(l, -2);
    lua_pushboolean(l, 1);
    lua_rawset(l, -3);
    lua_pop(l, 1);
    return (jlong) (intptr_t) co;
}

JNIEXPORT void JNICALL JN(nUnbindThread)(JNIEnv *env, jclass c, jlong L) {
    lua_State *l = S(L);
    lua_checkstack(l, 3);
    lua_getfield(l, LUA_REGISTRYINDEX, THREADS);
    lua_pushthread(l);
    lua_pushnil(l);
    lua_rawset(l, -3);
    lua_pop(l, 1);
}

JNIEXPORT jint JNICALL JN(nResume)(JNIEnv *env, jclass c, jlong L, jlong from, jint nargs) {
    return lua_resume(S(L), from == 0 ? NULL : S(from), nargs);
}

JNIEXPORT jint JNICALL JN(nPcall)(JNIEnv *env, jclass c, jlong L, jint nargs, jint nresults,
        jint errfunc) {
    return lua_pcall(S(L), nargs, nresults, errfunc);
}

JNIEXPORT jint JNICALL JN(nGc)(JNIEnv *env, jclass c, jlong L, jint what, jint data) {
    return lua_gc(S(L), what, data);
}

JNIEXPORT jint JNICALL JN(nLoad)(JNIEnv *env, jclass c, jlong L, jbyteArray code,
        jstring chunkName) {
    jsize len = (*env)->GetArrayLength(env, code);
    jbyte *bytes = (*env)->GetByteArrayElements(env, code, NULL);
    const char *name = (*env)->GetStringUTFChars(env, chunkName, NULL);
    int status;
    lua_checkstack(S(L), 1);
    status = luaL_loadbuffer(S(L), (const char *) bytes, len, name);
    (*env)->ReleaseStringUTFChars(env, chunkName, name);
    (*env)->ReleaseByteArrayElements(env, code, bytes, JNI_ABORT);
    return status;
}

/* The chunk on top gets registry[envRef] as its _ENV. */
JNIEXPORT void JNICALL JN(nSetEnv)(JNIEnv *env, jclass c, jlong L, jint envRef) {
    lua_checkstack(S(L), 1);
    lua_rawgeti(S(L), LUA_REGISTRYINDEX, envRef);
    if (lua_setupvalue(S(L), -2, 1) == NULL) {
        lua_pop(S(L), 1);
    }
}

/* Shows the message on top through LuaAndroidAPI.LuaError, when it is there. */
JNIEXPORT void JNICALL JN(nLuaError)(JNIEnv *env, jclass c, jlong L) {
    if (mLuaError == NULL) {
        failed(S(L));
        return;
    }
    (*env)->CallStaticIntMethod(env, cAndroidApi, mLuaError, L);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}
