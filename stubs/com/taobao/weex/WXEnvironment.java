/*
 * Stand-in for the Weex environment: the host sets the application when it starts.
 */
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
