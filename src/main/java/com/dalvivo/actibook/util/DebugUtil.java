/*
 * Each log wrapper forwards to android.util.Log only while the compile-time constant DEBUG is
 * true; as it is false, those calls drop their messages. The toast and memory helpers ignore the
 * flag.
 */
package com.dalvivo.actibook.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;

public class DebugUtil {
    public static final boolean DEBUG = false;

    public static void e(String tag, String msg) {
        if(DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if(DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if(DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if(DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if(DEBUG) {
            Log.v(tag, msg);
        }
    }

    /**
     * Shown whatever DEBUG is set to, unlike the log wrappers.
     */
    public static void toast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getMemoryInfo() {
    	DecimalFormat mc = new DecimalFormat("#,###KB");
    	DecimalFormat pc = new DecimalFormat("##.#");
    	Runtime r = Runtime.getRuntime();
    	
    	long free = r.freeMemory() / 1024;
    	long total = r.totalMemory() / 1024;

    	long max = r.maxMemory() / 1024;
    	// Used is the allocated heap minus its free part, and the percentage is taken of total:
    	// total 8,000KB and free 2,000KB give "Used=6,000KB (75%)". "available" prints maxMemory,
    	// the heap limit, not the free space.
    	long used = total - free;
    	
    	return "Total=" + mc.format(total)
    	    	+ ", Used=" + mc.format(used) + " (" + pc.format((used * 100d) / total) + "%)"
    	    	+ ", available=" + mc.format(max);
    }
}
