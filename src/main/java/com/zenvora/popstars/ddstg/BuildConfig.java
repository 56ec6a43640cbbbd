package com.zenvora.popstars.ddstg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
