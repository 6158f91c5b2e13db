/*
 * Holds the app's custom permission name as a string constant.
 */
package com.dalrerio.mobile.mall;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.dalrerio.mobile.mall.permission.JPUSH_MESSAGE";
    }
}
