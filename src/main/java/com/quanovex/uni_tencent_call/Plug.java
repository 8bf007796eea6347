package com.quanovex.uni_tencent_call;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.trtc.TRTCCloud;

import java.util.Map;

/**
 * The module the uni-app host calls: call() opens a call page with the options as intent extras,
 * sendState() passes a state to the open style-1 page, and setReturn reports back to the host.
 */
public class Plug extends WXModule {
    /**
     * Taken from the latest call's options; it is false when the key is missing.
     */
    public static boolean isCloudMixture = false;

    @JSMethod(uiThread = true)
    public void call(JSONObject options, JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        // Set before the page starts, so whatever the page reports through setReturn reaches this
        // call's callback.
        TRTCCloudClass.setCallback(callback);
        // The shared engine outlives any page, so it gets the application context.
        TRTCCloudClass.setTrtcCloud(TRTCCloud.sharedInstance(context.getApplicationContext()));
        isCloudMixture = options.getBooleanValue("isCloudMixture");
        // Any style other than 2, including none, opens the style-1 page.
        Class<?> page = options.getIntValue("style") == 2 ? VoiceOneByOneActivity.class : TRTCMainActivity_OneByOneVideo.class;
        Intent intent = putExtras(new Intent(context, page), options);
        // The host's context need not be an Activity, and starting a page from any other context
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @JSMethod(uiThread = true)
    public void sendState(JSONObject options) {
        Context context = mWXSDKInstance.getContext();
        Intent intent = putExtras(new Intent("CallState-" + context.getPackageName()), options);
        // Limits delivery to receivers in this app. The action matches VideoService's broadcasts.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Numbers go as int, booleans as boolean, strings as String and objects as their JSON text. */
    private static Intent putExtras(Intent intent, JSONObject options) {
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number) {
                // Every number is cut to int: 2.7 arrives as 2, and a long above 2147483647 wraps.
                intent.putExtra(entry.getKey(), ((Number) value).intValue());
            } else if (value instanceof Boolean) {
                intent.putExtra(entry.getKey(), (boolean) (Boolean) value);
            } else if (value instanceof String) {
                intent.putExtra(entry.getKey(), (String) value);
            } else if (value != null) {
                intent.putExtra(entry.getKey(), JSON.toJSONString(value));
            }
        }
        return intent;
    }

    /** Gives the host msg when there is one, else {"code": code, "time": time}. */
    public static void setReturn(int code, String time, JSONObject msg) {
        JSCallback callback = TRTCCloudClass.getCallback();
        // Before the first call() there is no callback, and the result is dropped.
        if (callback == null) {
            return;
        }
        if (msg == null) {
            msg = new JSONObject();
            msg.put("code", code);
            msg.put("time", time);
        }
        callback.invokeAndKeepAlive(msg);
    }
}
