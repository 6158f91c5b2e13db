package com.dalrerio.mobile.mall;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
