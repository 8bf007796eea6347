// Stand-in for the uni-app (weex) host's module base class; the host is not served. The host
// creates the module and hands it the page instance.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
