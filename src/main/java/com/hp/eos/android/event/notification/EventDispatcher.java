/*
 * Routes named events to registered actions. bind appends an action to the list for a key and
 * returns a wrapper recording the binding, and unbind removes it. dispatchEvent runs a key's
 * actions in bind order on the caller's thread. post does the same with a new LuaEvent on a
 * ThreadPool background thread.
 */
package com.hp.eos.android.event.notification;

import android.util.Log;

import com.hp.eos.android.event.notification.action.EventAction;
import com.hp.eos.android.event.notification.action.EventActionWrapper;
import com.hp.eos.android.event.notification.action.LuaEventAction;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDispatcher {
    private String TAG = getClass().getSimpleName();
    /**
     * key:事件名 value:关心此事件的Action列表
     */
    private Map<String, List<EventAction>> eventsMap = Collections
            .synchronizedMap(new HashMap<String, List<EventAction>>());

    /**
     * 激发事件,由这里确定事件分发的范围应由事件的类型决定
     */
    public int dispatchEvent(BaseEvent event) {
        List<EventAction> actions = eventsMap.get(event.getKey());
        int count = 0;
        Log.i(TAG, "dispatch " + event + " actions: " + actions);
        if (actions != null) {
            // Iterates a snapshot, so actions that bind or unbind during perform don't disturb
            // this loop.
            List<EventAction> copy = new ArrayList<EventAction>();
            copy.addAll(actions);
            for (EventAction action : copy) {
                action.perform(event);
                count++;
                // A non-broadcast event reaches only the first action; with three bound it returns
                // 1. A broadcast event stops after whichever action stops propagation.
                if (!event.isBroadcast() || event.isPropagationStopped()) {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * 将Action绑定到事件名, 返回的wrapper记录绑定信息
     * 
     * @param key
     * @param action
     * @return
     */
    public synchronized EventActionWrapper bind(String key, EventAction action) {
        List<EventAction> actions = eventsMap.get(key);
        if (actions == null) {
            actions = Collections
                    .synchronizedList(new ArrayList<EventAction>());
            eventsMap.put(key, actions);
        }
        actions.add(action);
        return new EventActionWrapper(action, key, this);
    }

    /**
     * Removes one occurrence; an emptied list stays in the map.
     */
    public void unbind(String key, EventAction action) {
        List<EventAction> actions = eventsMap.get(key);
        if (actions != null) {
            actions.remove(action);
        }
    }

    public EventActionWrapper _LUA_bind(String key, LuaFunction func) {
        EventAction action = new LuaEventAction(func);
        return bind(key, action);
    }

    /**
     * Returns at once, so the dispatch count is discarded.
     */
    public void post(final String key, final Object object) {
        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
                LuaEvent e = new LuaEvent(key, object);
                dispatchEvent(e);
            }
        });
    }
}
