/*
 * Keeps the book height and width and the status bar height as process-wide static values. It also
 * looks up resource ids by name through the application's Resources and package name, with each
 * typed helper passing its resource type to getIdentifier.
 */
package com.dalvivo.actibook.global;

import com.dalvivo.actibook.application.AppApplication;

public class AppInfo {
    /**
     * Stays 0 until setBookHi is called, as do bookWi and statusBarHeight until their setters run.
     */
    private static int bookHi = 0;
    private static int bookWi = 0;
    private static float statusBarHeight = 0;

    public static final int getBookHi() {
        return bookHi;
    }
    public static final void setBookHi(int hi) {
        bookHi = hi;
    }
    public static final int getBookWi() {
        return bookWi;
    }
    public static final void setBookWi(int wi) {
        bookWi = wi;
    }
    public static float getStatusBarHeight() {
        return statusBarHeight;
    }
    public static void setStatusBarHeight(float statusBarHeight) {
        AppInfo.statusBarHeight = statusBarHeight;
    }

    public static int getIdentifier(String name,String defType){
        // Resources.getIdentifier returns 0 when no resource of that name and type exists in the
        // app package, so callers must treat 0 as not found.
        int id=AppApplication.getInstance().getResources().getIdentifier(name,defType, AppApplication.getInstance().getPackageName());
        return id;
    }
    public static int getLayoutIdentifier(String name){
        return getIdentifier(name,"layout");
    }
    public static int getIdIdentifier(String name){
        return getIdentifier(name,"id");
    }
    public static int getDrawableIdentifier(String name){
        return getIdentifier(name,"drawable");
    }
    public static int getStringIdentifier(String name){
        return  getIdentifier(name, "string");
    }
    public static String getString(String name){
        int id=getStringIdentifier(name);
        // An unknown name yields id 0, which makes getString throw Resources.NotFoundException;
        // getStringArray behaves the same way.
        return AppApplication.getInstance().getResources().getString(id);
    }
    public static int getAnimIdentifier(String name){ return getIdentifier(name,"anim");}
    public static String[] getStringArray(String name){
        int id=getIdentifier(name,"array");
        return AppApplication.getInstance().getResources().getStringArray(id);
    }
}
