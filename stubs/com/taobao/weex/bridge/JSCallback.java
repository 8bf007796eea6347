// Stand-in for the uni-app (weex) host's callback into JavaScript; the host is not served.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
