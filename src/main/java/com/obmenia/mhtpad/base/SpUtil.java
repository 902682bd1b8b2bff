/*
 * Reads and writes a few login and server settings in shared preferences, either in a named
 * private file or in the app's default store. Both constructors open the store and one editor that
 * lives as long as the object. Each setter writes one key and commits at once. Each getter returns
 * a fixed default when its key is absent.
 */
package com.obmenia.mhtpad.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SpUtil
{
    SharedPreferences sp;
    /**
     * One editor is shared by all setters; since each put is committed right away, no edit is left
     * pending between calls.
     */
    SharedPreferences.Editor editor;
    
    public SpUtil(Context context, String SPFILE)
    {
        // MODE_PRIVATE makes the named file readable only by this app.
        sp = context.getSharedPreferences(SPFILE, Context.MODE_PRIVATE);
        editor = sp.edit();
    }
    
    public SpUtil(Context context)
    {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sp.edit();
    }
    
    public String getLinkedId()
    {
        return sp.getString("islinked", "");
    }
    
    public void setLinkedId(String islinked)
    {
        editor.putString("islinked", islinked);
        editor.commit();
    }
    
    public boolean isLogined()
    {
        return sp.getBoolean("islogin", false);
    }
    
    public void setLogined(boolean isLogin)
    {
        editor.putBoolean("islogin", isLogin);
        editor.commit();
    }
    
    public void setKeepLogin(boolean iskeepLogin)
    {
        editor.putBoolean("isKeepLogin", iskeepLogin);
        editor.commit();
    }
    
    public boolean getKeepLogin()
    {
        return sp.getBoolean("isKeepLogin", false);
    }
    
    public void setLastServerIp(String ip)
    {
        editor.putString("lastServerIp", ip);
        editor.commit();
    }
    
    public String getLastServerIp()
    {
        return sp.getString("lastServerIp", "");
    }
    
    public boolean isXDOK()
    {
        return sp.getBoolean("isxdok", false);
    }
    
    public void setXDOK(boolean isxdok)
    {
        editor.putBoolean("isxdok", isxdok);
        editor.commit();
    }
    
}
