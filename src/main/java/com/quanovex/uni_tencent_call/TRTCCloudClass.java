package com.quanovex.uni_tencent_call;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;

/**
 * Holds what the host's last call handed over: the TRTC engine the style-1 page and VideoService
 * share, and the host's callback.
 */
public class TRTCCloudClass {
    /**
     * Both stay null until the first call(), and each later call replaces them for every reader.
     */
    private static TRTCCloud trtcCloud;
    private static JSCallback callback;

    public static TRTCCloud getTrtcCloud() {
        return trtcCloud;
    }

    public static void setTrtcCloud(TRTCCloud cloud) {
        trtcCloud = cloud;
    }

    public static JSCallback getCallback() {
        return callback;
    }

    public static void setCallback(JSCallback jsCallback) {
        callback = jsCallback;
    }
}
