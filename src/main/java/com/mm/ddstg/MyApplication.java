/*
 * Installs a helper right after the base context is attached, before the rest of the application
 * starts.
 */
package com.mm.ddstg;

import android.app.Application;
import android.content.Context;

import com.secneo.mmb.Helper;

public class MyApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Helper.install(this);
    }

}
