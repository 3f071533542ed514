/*
 * Runs a Lua function on a daemon java.util.Timer every sec seconds, starting sec seconds from
 * now, until rpt runs have happened or clear is called. clear is also reached from __gc; it stops
 * the timer and releases the function.
 */
package com.hp.eos.luajava;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class EOSTimer implements LuaTableCompatibleGC{
	private final LuaFunction func;
	private long repeat;
	private boolean stop;
	private Timer timer;

    @Override
    public void __gc(){
        clear();
    }
    
    public EOSTimer(final LuaFunction fn, final double sec, final long rpt){
        func=fn;
        repeat = rpt;
        stop = false;
        timer = new Timer(true);
        timer.schedule(new TimerTask(){
            @Override
            public void run(){
                if (!stop){
                    System.out.println("EOSTimer fire");
                    func.executeWithoutReturnValue();
                }
                // The count drops on every run. With rpt 3 and sec 1.5, the function fires at 1.5
                // s, 3 s and 4.5 s and is then cleared. An rpt of 0 or less still fires once.
                repeat--;
                if (repeat<=0){
                	clear();
                }
            }
        }, new Date(System.currentTimeMillis() + (long)(sec * 1000)), (long)(sec * 1000));
    }
    
    /**
     * Synchronized and guarded by stop, so the timer thread and the __gc path cancel the timer and
     * unref the function only once.
     */
    public synchronized void clear(){
    	if (!stop){
	    	stop = true;
	    	timer.cancel();
    		func.unref();
    	}
    }
}
