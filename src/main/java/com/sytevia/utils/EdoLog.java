/*
 * Wraps android.util.Log so every message first passes a threshold check against one shared static
 * logLevel. setDebug is the only method that writes that level. Each v/d/i/w/e overload compares
 * it with a fixed constant, then either forwards to the matching Log call or returns 0. The
 * String.format overloads build their message only after the check passes, so suppressed calls
 * skip the formatting work. The public boolean flags and TAG strings are compile-time constants
 * that no method here reads.
 */
package com.sytevia.utils;

import android.util.Log;

import com.androidquery.util.AQUtility;

public class EdoLog
{
    public static final boolean auth = false;

    public static final boolean webdo = false;

    public static final boolean calendar = false;

    public static final boolean task = false;

    public static final boolean recipe = false;

    public static final boolean reporting = false;

    public static final boolean getdata = false;

    public static final boolean storedata = false;

    public static final boolean user = false;

    public static final boolean login = false;

    public static final boolean gcm = false;

    public static final boolean dohelper = false;

    public static final boolean weather = false;

    public static final boolean contact = false;

    public static final boolean directions = false;

    public static final boolean loadapp = false;
    
    public static final boolean aquery = false;
    
    public static final boolean rewards = false;

    public static final boolean location = false;

    public static final boolean swipe = false;

    public static final boolean purchase = false;
    
    public static final boolean taskb = false;

    public static final String TAG_AUTH = "SocialAuth";
    
    public static final String TAG_WEBDO = "Webdo";
    
    public static final String TAG_CALENDAR = "Calendar";
    
    public static final String TAG_TASK = "Task";
    
    public static final String TAG_RECIPE = "Recipe";
    
    public static final String TAG_LOGIN = "Login";
    
    public static final String TAG_GETDATA = "EdoServerData";
    
    /**
     * Same value as TAG_GETDATA, so messages under either tag show up together in the log.
     */
    public static final String TAG_STOREDATA = "EdoServerData";
    
    public static final String TAG_GCM = "PushMessage";
    
    public static final String TAG_CONTACT = "Contact";
    
    public static final String TAG_DIRECTIONS = "Directions";
    
    public static final String TAG_LOADAPP = "LoadApp";
    

    /**
     * A higher value means more output, because the gates below are strict greater-than tests. At
     * ERROR (6) every level prints, while at DEBUG (3) only w and e pass. It starts at ERROR, so
     * everything prints until setDebug is called.
     */
    private static int logLevel = Log.ERROR;
    
    /**
     * Nothing here assigns it; while it is true, setDebug always leaves the level at ERROR.
     */
    private static boolean debugLocked = false;
    
    /**
     * Passing true, or having debugLocked set, selects ERROR, under which all five levels print.
     * Passing false selects DEBUG, which keeps only warnings and errors. AQuery's own debug output
     * is switched off on every call, whatever the argument.
     */
    public static void setDebug(boolean enabled)
    {
    	AQUtility.setDebug(false);
    	if (enabled || debugLocked)
    	{
    		logLevel = Log.ERROR;
    	}
    	else
    	{
    		logLevel = Log.DEBUG;
    	}
    }

    public static int v(String tag, String msg) {
        // Passes only when logLevel is above WARN (5), that is at ERROR or higher. Returns the Log
        // result, or 0 when suppressed.
        return logLevel > Log.WARN ? Log.v(tag, msg) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return logLevel > Log.WARN ? Log.v(tag, msg, tr) : 0;
    }

    public static int d(String tag, String msg) {
        // Needs logLevel above INFO (4), so it is silenced at DEBUG.
        return logLevel > Log.INFO ? Log.d(tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return logLevel > Log.INFO ? Log.d(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        // Needs logLevel above DEBUG (3), so DEBUG itself silences info output.
        return logLevel > Log.DEBUG ? Log.i(tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return logLevel > Log.DEBUG ? Log.i(tag, msg, tr) : 0;
    }

    public static int w(String tag, String msg) {
        // Needs logLevel above VERBOSE (2), so it prints at both levels that setDebug can choose.
        return logLevel > Log.VERBOSE ? Log.w(tag, msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return logLevel > Log.VERBOSE ? Log.w(tag, msg, tr) : 0;
    }

    public static int e(String tag, String msg) {
        // Compares with the literal 1, so errors print at any standard level from VERBOSE (2) up.
        return logLevel > 1 ? Log.e(tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return logLevel > 1 ? Log.e(tag, msg, tr) : 0;
    }
    
    /**
     * A call whose only extra argument is a Throwable binds to the Throwable overload above
     * instead of this one. It is then logged with its stack trace rather than fed to
     * String.format.
     */
    public static void v(String tag, String format, Object...args)
    {
        if(logLevel > Log.WARN)
        {
        	// The format is applied only inside the gate, so a bad format string or mismatched
        	// arguments throw only when verbose output is on.
        	Log.v(tag,String.format(format, args));
        }
    }
    
    public static void d(String tag, String format, Object...args)
    {
        if (logLevel > Log.INFO) {
        	Log.d(tag,String.format(format, args));
        }
    }
    
    public static void i(String tag, String format, Object...args)
    {
        if (logLevel > Log.DEBUG) {
        	Log.i(tag,String.format(format, args));
        }
    }
    
    public static void w(String tag, String format, Object...args)
    {
        if (logLevel > Log.VERBOSE) {
        	Log.w(tag,String.format(format, args));
        }
    }
    
    public static void e(String tag, String format, Object...args)
    {
        if (logLevel > 1) {
        	Log.e(tag,String.format(format, args));
        }
    }
}
