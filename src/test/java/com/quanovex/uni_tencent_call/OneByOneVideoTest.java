/*
 * Robolectric tests for the one-to-one call page, each driving it through CallHost. open merges
 * per-test options over a shared base, engine replays TRTC events, and click and run let the page
 * react. The assertions read the engine's recorded fields, the page's views, the codes sent back
 * through the callback, the service's overlay windows, toasts, and the ring and vibration. Each
 * test gets a new CallHost, which resets the shared engine.
 */
package com.quanovex.uni_tencent_call;

import static com.quanovex.uni_tencent_call.CallHost.shown;
import static com.quanovex.uni_tencent_call.CallHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OneByOneVideoTest {
    /**
     * Base options every test opens with; button titles are bar-separated lists, and the tests
     * below check which entry shows in each state.
     */
    private static final String OPTIONS = "{\"sdkAppId\":1400,\"userId\":\"me\",\"userSig\":\"sig\",\"roomId\":7,"
            + "\"username\":\"Bob\",\"myname\":\"Ann\",\"wait\":\"等待接听\",\"prompt\":\"通话中\",\"minWinText\":\"小窗\","
            + "\"videoResolution\":\"640x360\",\"videoFps\":20,\"videoBitrate\":900,"
            + "\"setBeautyStyle\":{\"beautyStyle\":1,\"beautyLevel\":5,\"whitenessLevel\":3,\"ruddinessLevel\":2},"
            + "\"btuText\":{\"cancelText\":\"取消\",\"hangUpText\":\"挂断\",\"leftButtonText\":\"拒绝|切换语音|静音\","
            + "\"rightButtonText\":\"接听|摄像头|免提\"}}";
    /**
     * A new host per test, because JUnit creates a new instance for each test method.
     */
    private final CallHost host = new CallHost();
    private ActivityController<TRTCMainActivity_OneByOneVideo> controller;
    private TRTCMainActivity_OneByOneVideo page;

    private TRTCMainActivity_OneByOneVideo open(String extra) {
        JSONObject options = CallHost.options(OPTIONS);
        // putAll overrides top-level keys only, so an extra btuText replaces the whole base
        // object.
        options.putAll(CallHost.options(extra));
        controller = host.open(TRTCMainActivity_OneByOneVideo.class, options);
        page = controller.get();
        return page;
    }

    private TRTCCloud cloud() {
        return host.cloud();
    }

    /**
     * In these tests, the peer joining moves a call from waiting to in-call.
     */
    private void peerEnters() {
        host.engine(l -> l.onRemoteUserEnterRoom("peer"));
    }

    private View layoutView(String userId) {
        // Null when the layout holds no view for that user.
        return ((TRTCVideoViewLayoutCallVideo) page.findViewById(R.id.ll_mainview)).getCloudVideoViewByUseId(userId);
    }

    @Test
    public void outgoingCallWaitsAndEntersTheRoomForEachCallType() {
        // callType 0 to 3: even types are video calls with a local preview and a join button, odd
        // ones are voice calls. Each opens as an outgoing call with the base options and reports
        // code 2.
        for (int callType = 0; callType < 4; callType++) {
            open("{\"callType\":" + callType + "}");
            assertEquals("Bob", text(page, R.id.user_name));
            assertEquals("等待接听", text(page, R.id.waitText));
            assertEquals("取消", text(page, R.id.user_close_tit));
            assertEquals(7, cloud().params.roomId);
            assertEquals("me", cloud().params.userId);
            assertEquals(TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL, cloud().scene);
            assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, cloud().encParam.videoResolution);
            assertEquals(20, cloud().encParam.videoFps);
            assertEquals(900, cloud().encParam.videoBitrate);
            assertEquals(5f, cloud().beautyLevel, 0);
            boolean video = callType % 2 == 0;
            assertEquals(video, cloud().localPreviewView != null);
            assertEquals(video, shown(page, R.id.user_join_call));
            assertEquals(2, host.last().getIntValue("code"));
            // Destroyed before the next round opens a fresh page on the same host.
            controller.destroy();
        }
        // A string room id and another resolution are read as well.
        open("{\"strRoomId\":\"room-a\",\"videoResolution\":\"1280x720\"}");
        assertEquals("room-a", cloud().params.strRoomId);
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720, cloud().encParam.videoResolution);
    }

    @Test
    public void peerEnteringStopsTheRingAndShowsTheCallThenLeavingCloses() {
        // Registered before open so the player the page creates for the ring is captured.
        List<ShadowMediaPlayer> players = CallHost.ring("/sdcard/ring.mp3");
        open("{\"callType\":0,\"enableAudio\":true,\"AudioPath\":\"/sdcard/ring.mp3\",\"enableVibrator\":true}");
        assertTrue(host.vibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Joining stops the vibration, releases the player, starts local audio and turns the
        // controls to their in-call form.
        peerEnters();
        assertTrue(TRTCMainActivity_OneByOneVideo.isjoin);
        assertFalse(host.vibrating());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(cloud().localAudioStarted);
        assertTrue(shown(page, R.id.user_close));
        assertEquals("挂断", text(page, R.id.user_close_tit));
        assertTrue(shown(page, R.id.user_tab_voice_icon));
        assertTrue(shown(page, R.id.user_tab_video));
        assertFalse(shown(page, R.id.user_join_call));
        assertEquals(View.VISIBLE, layoutView("peer").getVisibility());

        // The peer leaving ends the call and closes the page.
        host.engine(l -> l.onRemoteUserLeaveRoom("peer", 0));
        assertTrue(page.isFinishing());
    }

    @Test
    public void incomingCallRejectsOrAnswers() {
        // isCall marks an incoming call: it shows reject and answer buttons plus the caller's name
        // and wait text, and no room is entered until the answer button is clicked.
        open("{\"callType\":0,\"isCall\":true}");
        assertEquals("拒绝", text(page, R.id.user_tab_voice_icon_tit));
        assertEquals("接听", text(page, R.id.user_tab_video_tit));
        assertTrue(shown(page, R.id.onebyonelinearLayout));
        assertEquals("Bob", text(page, R.id.textview_userid));
        assertEquals("等待接听", text(page, R.id.textview_wting));
        assertFalse(shown(page, R.id.user_close));
        assertFalse(cloud().inRoom);
        host.click(page, R.id.user_tab_video);
        assertTrue(cloud().inRoom);
        assertTrue(shown(page, R.id.user_close));
        assertEquals("挂断", text(page, R.id.user_close_tit));
        assertEquals(2, host.last().getIntValue("code"));
        controller.destroy();

        // Even with btuText replaced by one lacking those titles, the incoming buttons read the
        // same. Rejecting reports code 9 and finishes the page, which is not in the room.
        open("{\"callType\":1,\"isCall\":true,\"btuText\":{\"cancelText\":\"c\",\"leftButtonText\":\"no\",\"rightButtonText\":\"yes\"}}");
        assertEquals("拒绝", text(page, R.id.user_tab_voice_icon_tit));
        assertEquals("接听", text(page, R.id.user_tab_video_tit));
        host.click(page, R.id.user_tab_voice_icon);
        assertEquals(9, host.last().getIntValue("code"));
        assertTrue(page.isFinishing());
        assertFalse(cloud().inRoom);
    }

    @Test
    public void hangUpReportsTheTimeAndBackLeavesTheRoom() {
        // The assertions expect this lock to be disabled while the page is open and enabled again
        // after destroy.
        ShadowKeyguardManager.ShadowKeyguardLock keyguard =
                Shadow.extract(host.app.getSystemService(KeyguardManager.class).newKeyguardLock("test"));
        open("{\"callType\":0}");
        assertFalse(keyguard.isEnabled());
        peerEnters();
        // A custom message with command 1 carries the call time, which hang-up then reports
        // together with code 1.
        host.engine(l -> l.onRecvCustomCmdMsg("peer", 1, 1, "00:42".getBytes()));
        host.click(page, R.id.user_close);
        assertEquals(1, host.last().getIntValue("code"));
        assertEquals("00:42", host.last().getString("time"));
        assertTrue(page.isFinishing());
        assertFalse(cloud().inRoom);
        controller.destroy();
        assertTrue(keyguard.isEnabled());

        // Both the page's back button and the system back leave the room and close the page.
        open("{\"callType\":1}");
        host.click(page, R.id.rtc_double_room_back_button);
        assertFalse(cloud().inRoom);
        assertTrue(page.isFinishing());
        controller.destroy();

        open("{\"callType\":1}");
        page.onBackPressed();
        host.run();
        assertTrue(page.isFinishing());
    }

    @Test
    public void inCallButtonsSwitchCameraRouteModeAndMute() {
        open("{\"callType\":0}");
        peerEnters();
        // In a video call after joining, the right button switches to the rear camera. The left
        // button switches to voice, dropping both videos and changing the titles.
        host.click(page, R.id.user_tab_video);
        assertFalse(cloud().frontCamera);
        assertNotNull(cloud().localPreviewView);
        host.click(page, R.id.user_tab_voice_icon);
        assertNull(cloud().localPreviewView);
        assertNull(layoutView("peer"));
        assertEquals("静音", text(page, R.id.user_tab_voice_icon_tit));
        assertEquals("免提", text(page, R.id.user_tab_video_tit));
        controller.destroy();

        open("{\"callType\":1}");
        peerEnters();
        // In a voice call the right button toggles the route, first to the earpiece and then back
        // to the speaker.
        host.click(page, R.id.user_tab_video);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud().audioRoute);
        host.click(page, R.id.user_tab_video);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud().audioRoute);
        controller.destroy();

        // With isEnableVideo, the earpiece route set by the click remains after the peer's video
        // goes off.
        open("{\"callType\":1,\"isEnableVideo\":true}");
        peerEnters();
        host.click(page, R.id.user_tab_video);
        host.engine(l -> l.onUserVideoAvailable("peer", false));
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud().audioRoute);
        controller.destroy();

        open("{\"callType\":3}");
        peerEnters();
        // In callType 3 the left button toggles the microphone mute.
        host.click(page, R.id.user_tab_voice_icon);
        assertTrue(cloud().localAudioMuted);
        host.click(page, R.id.user_tab_voice_icon);
        assertFalse(cloud().localAudioMuted);
    }

    @Test
    public void peerVideoTurningOnAndOffSwitchesViews() {
        open("{\"callType\":0}");
        peerEnters();
        // While the peer's video is on, it renders into its layout view and bEnableVideo is false;
        // once the video goes off, bEnableVideo is true.
        host.engine(l -> l.onUserVideoAvailable("peer", true));
        assertEquals(layoutView("peer"), cloud().remoteViews.get("peer"));
        assertFalse(TRTCMainActivity_OneByOneVideo.bEnableVideo);
        host.engine(l -> l.onUserVideoAvailable("peer", false));
        assertNull(cloud().remoteViews.get("peer"));
        assertNull(layoutView("peer"));
        assertTrue(TRTCMainActivity_OneByOneVideo.bEnableVideo);

        // After the host reports the app in the background, the page sets iosbg and does not bind
        // the peer's video when it comes back on.
        host.plug.sendState(CallHost.options("{\"state\":\"onBg\",\"msg\":\"bg\"}"));
        host.run();
        assertTrue(TRTCMainActivity_OneByOneVideo.iosbg);
        host.engine(l -> l.onUserVideoAvailable("peer", true));
        assertNull(cloud().remoteViews.get("peer"));
    }

    @Test
    public void timeFollowsCustomMessagesAndCountsDownToClose() {
        open("{\"callType\":1}");
        // The time stays hidden until the first time message arrives, then shows that message's
        // text.
        assertFalse(shown(page, R.id.user_tab_call_time));
        host.engine(l -> l.onRecvCustomCmdMsg("peer", 1, 1, "01:05".getBytes()));
        assertTrue(shown(page, R.id.user_tab_call_time));
        assertEquals("01:05", text(page, R.id.user_tab_call_time));
        controller.destroy();

        open("{\"callType\":1,\"endTime\":120}");
        host.engine(l -> l.onRecvCustomCmdMsg("peer", 1, 1, "01:05".getBytes()));
        // With endTime 120 the remaining time is shown: 120 minus 65 seconds is 55, shown as
        // 00:55.
        assertEquals("00:55", text(page, R.id.user_tab_call_time));
        // A message whose time reaches endTime (02:00 is 120 seconds) closes the page.
        host.engine(l -> l.onRecvCustomCmdMsg("peer", 1, 2, "02:00".getBytes()));
        assertTrue(page.isFinishing());
    }

    @Test
    public void floatingWindowNeedsPermissionShowsWhileAwayAndBringsThePageBack() {
        open("{\"callType\":1}");
        peerEnters();
        // Without overlay permission the button asks for it through the settings screen and starts
        // no floating service.
        host.click(page, R.id.floatingDialog);
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertNull(host.floatingService);

        ShadowSettings.setCanDrawOverlays(true);
        // Once resumed after the grant, the button moves the task back and the floating service
        // shows one overlay.
        controller.resume();
        host.run();
        host.click(page, R.id.floatingDialog);
        assertTrue(shadowOf(page).isTaskMovedToBack());
        assertEquals(1, CallHost.windows(host.floatingService.get()).size());
        // Destroyed and cleared so run builds a new service for the next start command.
        host.floatingService.destroy();
        host.floatingService = null;

        // Pausing the page, without the button, also shows the overlay, whose first child carries
        // the minWinText; resuming stops the floating service.
        controller.pause().resume().pause();
        host.run();
        List<View> windows = CallHost.windows(host.floatingService.get());
        assertEquals(1, windows.size());
        assertEquals("小窗", ((android.widget.TextView) ((ViewGroup) windows.get(0)).getChildAt(0)).getText().toString());
        controller.resume();
        host.run();
        assertEquals(FloatingService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());

        // Tapping the overlay starts the page again with istask set, and a page built from that
        // intent opens in its in-call state.
        windows.get(0).performClick();
        Intent back = shadowOf(host.app).getNextStartedActivity();
        assertEquals(TRTCMainActivity_OneByOneVideo.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("istask", false));
        controller.destroy();
        ActivityController<TRTCMainActivity_OneByOneVideo> relaunch =
                org.robolectric.Robolectric.buildActivity(TRTCMainActivity_OneByOneVideo.class, back).setup();
        host.run();
        assertEquals("挂断", text(relaunch.get(), R.id.user_close_tit));
        assertTrue(shown(relaunch.get(), R.id.user_close));
        relaunch.destroy();

        // In a video call the peer's stream moves to the overlay's view on pause and back to the
        // layout view on resume.
        open("{\"callType\":0}");
        peerEnters();
        host.floatingService.destroy();
        host.floatingService = null;
        controller.pause();
        host.run();
        View video = CallHost.windows(host.floatingService.get()).get(0);
        assertSame(video, cloud().remoteViews.get("peer"));
        controller.resume();
        host.run();
        assertSame(layoutView("peer"), cloud().remoteViews.get("peer"));
    }

    @Test
    public void statesFromTheHostAndEngineErrors() {
        open("{\"callType\":1}");
        // Host states: tip shows its message as a toast, and onError turns its error code into a
        // toast text.
        host.plug.sendState(CallHost.options("{\"state\":\"tip\",\"msg\":\"对方忙\"}"));
        host.run();
        assertEquals("对方忙", ShadowToast.getTextOfLatestToast());
        host.plug.sendState(CallHost.options("{\"state\":\"onError\",\"errCode\":-102003}"));
        host.run();
        assertEquals("签名错误", ShadowToast.getTextOfLatestToast());
        // An engine error with this code only shows a toast and keeps the page in the room.
        host.engine(l -> l.onError(-100013, "x", null));
        assertEquals("欠费导致服务暂停", ShadowToast.getTextOfLatestToast());
        assertTrue(cloud().inRoom);
        // This error shows the message and code in the toast, leaves the room and finishes the
        // page.
        host.engine(l -> l.onError(-3301, "busy", null));
        assertEquals("onError: busy[-3301]", ShadowToast.getTextOfLatestToast());
        assertFalse(cloud().inRoom);
        assertTrue(page.isFinishing());
        controller.destroy();

        open("{\"callType\":1}");
        // The host's close state finishes the page.
        host.plug.sendState(CallHost.options("{\"state\":\"close\"}"));
        host.run();
        assertTrue(page.isFinishing());
    }

    @Test
    public void toolbarAndRemoteToolbar() {
        open("{\"callType\":0}");
        // Toolbar clicks swap the mode, beauty and more icons, mute the microphone and set the
        // debug view level to 1.
        host.click(page, R.id.iv_show_mode);
        assertEquals(R.mipmap.ic_gird, shadowOf(((android.widget.ImageView) page.findViewById(R.id.iv_show_mode)).getDrawable()).getCreatedFromResId());
        host.click(page, R.id.ll_beauty);
        assertEquals(R.mipmap.beauty2, shadowOf(((android.widget.ImageView) page.findViewById(R.id.iv_beauty)).getDrawable()).getCreatedFromResId());
        host.click(page, R.id.ll_voice);
        assertTrue(cloud().localAudioMuted);
        host.click(page, R.id.ll_log);
        assertEquals(1, cloud().debugViewLevel);
        host.click(page, R.id.ll_more);
        assertEquals(R.mipmap.ic_change_tab, shadowOf(((android.widget.ImageView) page.findViewById(R.id.iv_more)).getDrawable()).getCreatedFromResId());

        peerEnters();
        ViewGroup peerView = (ViewGroup) layoutView("peer");
        // Child 1 of the peer's view is its toolbar, hidden until the peer's first video frame
        // arrives.
        ViewGroup toolbar = (ViewGroup) peerView.getChildAt(1);
        assertFalse(toolbar.isShown());
        host.engine(l -> l.onFirstVideoFrame("peer", 0, 640, 360));
        assertTrue(toolbar.isShown());
        // Child 0 toggles the peer's audio mute; child 2 sets the peer's render mode to fill.
        toolbar.getChildAt(0).performClick();
        assertTrue(cloud().mutedRemoteAudio.contains("peer"));
        toolbar.getChildAt(0).performClick();
        assertFalse(cloud().mutedRemoteAudio.contains("peer"));
        toolbar.getChildAt(2).performClick();
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL, (int) cloud().remoteFillModes.get("peer"));
    }
}
