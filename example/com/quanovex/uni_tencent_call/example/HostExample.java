/*
 * Runs both call pages inside a JVM test, playing the uni-app host. It calls Plug.call once with
 * no "style" key and callType 0, then with style 2 and callType 3. Robolectric only records the
 * activity and service starts that result, so the test pulls each recorded intent and builds the
 * component from it. For style 2 it also registers the call service's binder so that a bind finds
 * it. Each page's visible texts are printed after the main looper runs its posted work, and the
 * first page is destroyed before the second call begins.
 */
package com.quanovex.uni_tencent_call.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.Plug;
import com.quanovex.uni_tencent_call.TRTCMainActivity_OneByOneVideo;
import com.quanovex.uni_tencent_call.VideoService;
import com.quanovex.uni_tencent_call.style2.VideoOrVoiceCallService;
import com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, run under Robolectric: makes the Plug module with the app's context, calls
 * call() for each page style with sample options, and prints what the callback receives and the
 * texts the page shows. Android's part (delivering the service start, binding) is done by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Parsed afresh for each style so that one style's added keys do not carry into the other.
     * Plug turns the numbers into int extras and the strings into String extras, and passes
     * setBeautyStyle and btuText as their JSON text.
     */
    private static final String OPTIONS = "{\"sdkAppId\":1400000001,\"userId\":\"ann\",\"userSig\":\"sig\",\"roomId\":1234,"
            + "\"username\":\"Bob\",\"myname\":\"Ann\",\"wait\":\"等待对方接听…\",\"prompt\":\"通话中\",\"videoResolution\":\"960x540\","
            + "\"setBeautyStyle\":{\"beautyStyle\":0,\"beautyLevel\":5,\"whitenessLevel\":3,\"ruddinessLevel\":2},"
            + "\"btuText\":{\"cancelText\":\"取消\",\"hangUpText\":\"挂断\",\"leftButtonText\":\"拒绝|切换语音|静音\",\"rightButtonText\":\"接听|切换摄像头|免提\"}}";

    @Test
    public void callBothStyles() {
        Application app = RuntimeEnvironment.getApplication();
        Plug plug = new Plug();
        // This must be set before call(), which reads the context from it.
        plug.mWXSDKInstance = new WXSDKInstance(app);
        // Plug.setReturn reports through invokeAndKeepAlive, so both methods print the same way.
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("callback: " + data);
            }
        };

        // With no "style" key, getIntValue gives 0, so call() opens
        // TRTCMainActivity_OneByOneVideo.
        JSONObject style1 = JSONObject.parseObject(OPTIONS);
        style1.put("callType", 0);
        plug.call(style1, callback);
        // getNextStartedActivity pops the intent that call() started, and setup() runs create,
        // start and resume on the page built from it.
        ActivityController<TRTCMainActivity_OneByOneVideo> first = Robolectric.buildActivity(
                TRTCMainActivity_OneByOneVideo.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity page = first.get();
        // Takes the service start that was recorded while the page was set up and delivers it to a
        // VideoService by hand.
        Intent join = shadowOf(app).getNextStartedService();
        Robolectric.buildService(VideoService.class, join).create().startCommand(0, 1);
        // Runs the work that is posted to the main looper and already due, so the printed texts
        // include its effects.
        shadowOf(Looper.getMainLooper()).idle();
        print("style 1 (video call)", page);
        // Ends the style-1 page before the style-2 call starts.
        first.destroy();

        JSONObject style2 = JSONObject.parseObject(OPTIONS);
        style2.put("style", 2);
        style2.put("callType", 3);
        plug.call(style2, callback);
        // The binder is registered before the page is set up, so a bindService made during its
        // creation receives this service's onBind result.
        Intent bind = new Intent(app, VideoOrVoiceCallService.class);
        VideoOrVoiceCallService service = Robolectric.buildService(VideoOrVoiceCallService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, VideoOrVoiceCallService.class), service.onBind(bind));
        page = Robolectric.buildActivity(VoiceOneByOneActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print("style 2 (voice call)", page);
    }

    /**
     * Gathers every shown, non-empty text on the page into one line, for example " [Bob] [通话中]".
     */
    private static void print(String title, Activity page) {
        StringBuilder texts = new StringBuilder();
        collect(page.getWindow().getDecorView(), texts);
        System.out.println(title + " shows:" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown() is false if any ancestor is hidden, so texts of GONE panels are skipped. A
        // TextView is never searched as a group.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
