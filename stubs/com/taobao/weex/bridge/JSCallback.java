/*
 * Stand-in for the Weex callback that carries a module's answer back to JavaScript.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
