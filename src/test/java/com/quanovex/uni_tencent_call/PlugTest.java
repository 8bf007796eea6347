/*
 * Exercises the plugin object's three entry points under Robolectric, with a host that records
 * what it receives. call must start the page picked by style, copy the options into intent extras
 * and set the static isCloudMixture flag from them. setReturn must report to the host handed to
 * call until TRTCCloudClass's callback is cleared. sendState must send a broadcast addressed to
 * this app's package.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlugTest {
    /**
     * JUnit builds a new test object for each test, so each test gets its own host with no earlier
     * results or started activities.
     */
    private final CallHost host = new CallHost();

    @Test
    public void callOpensEachPageWithTheOptionsAsExtras() {
        host.plug.call(CallHost.options("{\"roomId\":7,\"isCall\":true,\"username\":\"Bob\",\"btuText\":{\"hangUpText\":\"挂断\"},"
                + "\"isCloudMixture\":true}"), host);
        Intent first = shadowOf(host.app).getNextStartedActivity();
        assertEquals(TRTCMainActivity_OneByOneVideo.class.getName(), first.getComponent().getClassName());
        // The page is started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((first.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(7, first.getIntExtra("roomId", 0));
        assertTrue(first.getBooleanExtra("isCall", false));
        assertEquals("Bob", first.getStringExtra("username"));
        // The nested btuText object arrives as a JSON string extra, so it is parsed back before a
        // field is read.
        assertEquals("挂断", JSONObject.parseObject(first.getStringExtra("btuText")).getString("hangUpText"));
        assertTrue(Plug.isCloudMixture);

        host.plug.call(CallHost.options("{\"style\":2,\"callType\":3}"), host);
        Intent second = shadowOf(host.app).getNextStartedActivity();
        assertEquals(VoiceOneByOneActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(3, second.getIntExtra("callType", 0));
        // This call has no isCloudMixture and the flag reads false, so each call resets it rather
        // than keeping the first call's true.
        assertFalse(Plug.isCloudMixture);
    }

    @Test
    public void setReturnGivesTheCallbackCodeAndTimeOrTheMessage() {
        // call comes first so that the host is the callback setReturn reports to.
        host.plug.call(CallHost.options("{}"), host);
        Plug.setReturn(1, "00:12", null);
        assertEquals(1, host.last().getIntValue("code"));
        assertEquals("00:12", host.last().getString("time"));
        JSONObject msg = new JSONObject();
        msg.put("code", 105);
        // When a message is given, code 10 and the empty time are not sent; the host gets that
        // same message object.
        Plug.setReturn(10, "", msg);
        assertEquals(msg, host.last());
        TRTCCloudClass.setCallback(null);
        Plug.setReturn(1, "", null);
        // Once the callback is cleared, setReturn delivers nothing, so only the two earlier
        // results remain.
        assertEquals(2, host.received.size());
    }

    @Test
    public void sendStateBroadcastsToThisAppOnly() {
        List<Intent> got = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("CallState-" + host.app.getPackageName()), Context.RECEIVER_NOT_EXPORTED);
        host.plug.sendState(CallHost.options("{\"state\":\"tip\",\"msg\":\"hi\"}"));
        // The broadcast reaches the receiver through the main looper, so idling the looper
        // delivers the intent before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(host.app.getPackageName(), got.get(0).getPackage());
        assertEquals("tip", got.get(0).getStringExtra("state"));
        assertEquals("hi", got.get(0).getStringExtra("msg"));
    }
}
