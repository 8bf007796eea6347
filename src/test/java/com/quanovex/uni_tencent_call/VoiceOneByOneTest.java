/*
 * Drives the style-2 call page VoiceOneByOneActivity under Robolectric against a TRTCCloud that
 * records each call. Each test opens the page with a shared base of options plus a few overrides,
 * plays engine events through the host, and checks the views and the state the page left on the
 * engine. The custom messages in sentMessages show the protocol between peers: command 0 carries
 * userId|name|avatar|isCall profiles, command 1 carries elapsed seconds, and command 2 close ends
 * the call. The page's timer ticks on its own thread, so time checks sleep and then run what the
 * timer posted.
 */
package com.quanovex.uni_tencent_call;

import static com.quanovex.uni_tencent_call.CallHost.shown;
import static com.quanovex.uni_tencent_call.CallHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.style2.SoundLevelView;
import com.quanovex.uni_tencent_call.style2.VideoOrVoiceCallService;
import com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceOneByOneTest {
    /**
     * Base options for every test; open() overlays each test's extra keys. Each btuText value
     * holds two labels split by '|': the first is used on the unanswered screen and the second
     * once the call runs. So an answerer sees 拒绝 and 接听 before answering, and 静音 and 免提 after.
     */
    private static final String OPTIONS = "{\"style\":2,\"sdkAppId\":1400,\"userId\":\"me\",\"userSig\":\"sig\",\"roomId\":7,"
            + "\"username\":\"Bob\",\"myname\":\"Ann\",\"myavatar\":\"a.png\",\"wait\":\"等待接听\",\"prompt\":\"通话中\","
            + "\"btuText\":{\"leftButtonText\":\"拒绝|静音\",\"rightButtonText\":\"接听|免提\"}}";
    private final CallHost host = new CallHost();
    private ActivityController<VoiceOneByOneActivity> controller;
    private VoiceOneByOneActivity page;

    @After
    public void close() {
        // Skips a page the test has already destroyed itself, as
        // closingBeforeTheEngineServiceConnects does.
        if (controller != null && !page.isDestroyed()) {
            controller.destroy();
        }
    }

    private void open(String extra) {
        // Destroys the page from an earlier open(), so a test can reopen with other options
        // without two pages alive at once.
        close();
        JSONObject options = CallHost.options(OPTIONS);
        // Extra keys replace the base ones; setting userId to null stores null under that key.
        options.putAll(CallHost.options(extra));
        controller = host.open(VoiceOneByOneActivity.class, options);
        page = controller.get();
    }

    private TRTCCloud cloud() {
        return host.cloud();
    }

    private ViewGroup group(int id) {
        return page.findViewById(id);
    }

    private String child(int id, int index) {
        return ((TextView) group(id).getChildAt(index)).getText().toString();
    }

    private void enters(String userId, String name, int iscall) {
        // A peer joining is two engine events: the user entering, then its profile on custom
        // command 0 as userId|name|avatar|isCall.
        host.engine(l -> l.onRemoteUserEnterRoom(userId));
        host.engine(l -> l.onRecvCustomCmdMsg(userId, 0, 1, (userId + "|" + name + "|x.png|" + iscall).getBytes()));
    }

    /** Lets the page's one-second timer tick on its own thread, then runs what it posted. */
    private void waitMillis(long millis) throws InterruptedException {
        Thread.sleep(millis);
        host.run();
    }

    /**
     * Reads the bar's private vol field by reflection to see the level that a volume event gave
     * it.
     */
    private static int level(SoundLevelView view) throws ReflectiveOperationException {
        java.lang.reflect.Field vol = SoundLevelView.class.getDeclaredField("vol");
        vol.setAccessible(true);
        return vol.getInt(view);
    }

    private static void layout(View view) {
        // Uses a fixed 720 by 2000 pixel measure and layout so the list or grid builds the child
        // views the checks read.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 2000);
    }

    @Test
    public void outgoingVoiceCallSendsProfileAndTime() throws Exception {
        open("{\"callType\":3}");
        // In max_user_avatar_view, child 1 holds the peer's name, child 2 the call time and child
        // 5 the status text, filled here from username and wait.
        assertEquals("Bob", child(R.id.max_user_avatar_view, 1));
        assertEquals("等待接听", child(R.id.max_user_avatar_view, 5));
        assertTrue(shown(page, R.id.cancel_view));
        // A voice call (callType 3) enters the room from roomId with the audio-call scene, and
        // uses the earpiece route because isAudioType is absent.
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL, cloud().scene);
        assertEquals(7, cloud().params.roomId);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud().audioRoute);
        assertTrue(cloud().localAudioStarted);

        host.engine(l -> l.onRemoteUserEnterRoom("peer"));
        // The profile is not sent the moment the peer enters, only after 500 ms of main-looper
        // time, as the next two checks show.
        assertFalse(cloud().sentMessages.contains("0:me|Ann|a.png|0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(cloud().sentMessages.contains("0:me|Ann|a.png|0"));
        // The first timer tick sends 0 on command 1 and shows 00:00. A second later it sends 1,
        // and the page has switched to the talking layout with its status text taken from prompt.
        waitMillis(100);
        assertTrue(cloud().sentMessages.contains("1:0"));
        assertEquals("00:00", child(R.id.max_user_avatar_view, 2));
        waitMillis(1000);
        assertTrue(cloud().sentMessages.contains("1:1"));
        assertTrue(shown(page, R.id.calling_bottom_view));
        assertEquals(View.GONE, group(R.id.max_user_avatar_view).getChildAt(3).getVisibility());
        assertEquals(View.VISIBLE, group(R.id.max_user_avatar_view).getChildAt(4).getVisibility());
        assertEquals("通话中", child(R.id.max_user_avatar_view, 5));

        // A profile from the peer replaces the name taken from username in the options.
        host.engine(l -> l.onRecvCustomCmdMsg("peer", 0, 1, "peer|Bobby|b.png|1".getBytes()));
        assertEquals("Bobby", child(R.id.max_user_avatar_view, 1));

        // With isAudioType true, the same call starts on the speaker route instead.
        open("{\"callType\":3,\"isAudioType\":true}");
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud().audioRoute);
    }

    @Test
    public void incomingVoiceCallAnswersAndFollowsTheCallersTime() throws Exception {
        // isCall true makes this side the one being called: the answer screen shows, and the
        // engine is not in a room until startcall is clicked.
        open("{\"callType\":3,\"isCall\":true}");
        assertTrue(shown(page, R.id.answering_toop_view));
        ViewGroup buttons = (ViewGroup) group(R.id.answer_toop_view).getChildAt(0);
        assertEquals("拒绝", ((TextView) ((ViewGroup) buttons.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("接听", ((TextView) ((ViewGroup) buttons.getChildAt(1)).getChildAt(1)).getText().toString());
        ViewGroup names = (ViewGroup) group(R.id.answering_toop_view).getChildAt(2);
        assertEquals("Bob", ((TextView) names.getChildAt(0)).getText().toString());
        assertEquals("等待接听", ((TextView) names.getChildAt(1)).getText().toString());
        assertFalse(cloud().inRoom);

        host.click(page, R.id.startcall);
        assertTrue(cloud().inRoom);
        assertTrue(shown(page, R.id.calling_bottom_view));
        assertFalse(shown(page, R.id.answer_toop_view));
        assertEquals("静音", text(page, R.id.left_tip_text));
        assertEquals("免提", text(page, R.id.rigth_tip_text));

        host.engine(l -> l.onRemoteUserEnterRoom("caller"));
        // The caller's time of 40 on command 1 sets the clock, shown as 00:40 after the next tick.
        host.engine(l -> l.onRecvCustomCmdMsg("caller", 1, 1, "40".getBytes()));
        waitMillis(100);
        assertEquals("00:40", child(R.id.max_user_avatar_view, 2));
        host.engine(l -> l.onRecvCustomCmdMsg("caller", 1, 2, "30".getBytes()));
        waitMillis(100);
        // A later message with the smaller time of 30 must not set the clock back.
        assertNotEquals("00:30", child(R.id.max_user_avatar_view, 2));
        // The answering side sends no time of its own; only the caller does.
        assertFalse(cloud().sentMessages.stream().anyMatch(m -> m.startsWith("1:")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second after answering, the answerer sends its own profile with isCall 1.
        assertTrue(cloud().sentMessages.contains("0:me|Ann|a.png|1"));

        open("{\"callType\":3,\"isCall\":true}");
        // End call on the answer screen refuses the call and finishes the page.
        host.click(page, R.id.btn_endcall);
        assertTrue(page.isFinishing());
    }

    @Test
    public void videoCallSwapsWindowsAndCoversVideoThatIsOff() {
        // A video call (callType 2) with setVideoRotation 90 sets the local view rotation to the
        // SDK's 90-degree value and starts the preview in the big window, entering with the voice
        // chat-room scene.
        open("{\"callType\":2,\"setVideoRotation\":90}");
        TXCloudVideoView max = page.findViewById(R.id.max_video_win);
        TXCloudVideoView min = page.findViewById(R.id.min_video_win);
        assertEquals(TRTCCloudDef.TRTC_VIDEO_ROTATION_90, cloud().localViewRotation);
        assertSame(max, cloud().localPreviewView);
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM, cloud().scene);

        host.engine(l -> l.onRemoteUserEnterRoom("peer"));
        // When the peer enters, the small window appears and shows the peer's video; its
        // tag_max_view_one reads max and the big window's reads min.
        assertEquals(View.VISIBLE, min.getVisibility());
        assertSame(min, cloud().remoteViews.get("peer"));
        assertEquals("max", min.getTag(R.id.tag_max_view_one));
        assertEquals("min", max.getTag(R.id.tag_max_view_one));
        // Clicking the big window sets its tag to max, and a second click leaves it at max.
        max.performClick();
        assertEquals("max", max.getTag(R.id.tag_max_view_one));
        max.performClick();
        assertEquals("max", max.getTag(R.id.tag_max_view_one));

        // Child 2 of a window's parent is the cover shown while that user's video is off.
        View cover = ((ViewGroup) min.getParent()).getChildAt(2);
        host.engine(l -> l.onUserVideoAvailable("peer", false));
        assertEquals(View.VISIBLE, cover.getVisibility());
        host.engine(l -> l.onUserVideoAvailable("peer", true));
        assertEquals(View.GONE, cover.getVisibility());

        // With userId null, the lowercase userid key is used, so the local view is still labelled
        // me.
        open("{\"callType\":2,\"userId\":null,\"userid\":\"me\"}");
        assertEquals("me", ((TXCloudVideoView) page.findViewById(R.id.max_video_win)).getUserId());
        controller.pause().resume();

        open("{\"callType\":2,\"isCall\":true}");
        // An incoming video call already previews the local camera in the big window on the answer
        // screen; after answering, the own-video switch appears.
        assertSame(page.findViewById(R.id.max_video_win), cloud().localPreviewView);
        assertTrue(shown(page, R.id.answering_toop_view));
        host.click(page, R.id.startcall);
        assertTrue(cloud().inRoom);
        assertTrue(shown(page, R.id.put_video_off));
    }

    @Test
    public void groupCallsListVoiceLevelsAndSwapGridCells() throws Exception {
        open("{\"callType\":3}");
        // Two peers make a group call: the user list, the left avatar and the online count 在线2人
        // appear.
        enters("p1", "P1", 1);
        enters("p2", "P2", 1);
        assertTrue(shown(page, R.id.userList));
        assertTrue(shown(page, R.id.left_user_avatar_view));
        assertEquals("在线2人", text(page, R.id.line_num_text));
        ViewGroup list = group(R.id.userList);
        layout(list);
        // The list holds one row for one of the peers and the other peer's name goes to the left
        // avatar, so the test reads which is which from the bar rather than assuming it.
        assertEquals(1, list.getChildCount());
        // The row's child 0, then its child 2, is the sound-level bar carrying that row's user id.
        SoundLevelView bar = (SoundLevelView) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(2);
        String listed = bar.getUserId();
        assertEquals(listed.equals("p1") ? "P2" : "P1", child(R.id.left_user_avatar_view, 1));
        TRTCCloudDef.TRTCVolumeInfo volume = new TRTCCloudDef.TRTCVolumeInfo();
        volume.userId = listed;
        volume.volume = 80;
        ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes = new ArrayList<>();
        volumes.add(volume);
        host.engine(l -> l.onUserVoiceVolume(volumes, 80));
        // A volume of 80 for the listed user sets the bar's level to 8.
        assertEquals(8, level(bar));
        enters("p3", "P3", 1);
        // With a third peer and the list only one pixel tall, the list still holds one row, and
        // another volume event must not fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1);
        assertEquals(1, list.getChildCount());
        host.engine(l -> l.onUserVoiceVolume(volumes, 80));

        // For video and voice alike, a peer with no profile enters and then the first peer leaves;
        // one peer remains, so the page stays open.
        for (int callType = 2; callType <= 3; callType++) {
            open("{\"callType\":" + callType + "}");
            enters("p1", "P1", 1);
            host.engine(l -> l.onRemoteUserEnterRoom("p2"));
            host.engine(l -> l.onRemoteUserLeaveRoom("p1", 0));
            assertFalse(page.isFinishing());
        }

        open("{\"callType\":2}");
        enters("p1", "P1", 1);
        enters("p2", "P2", 1);
        ViewGroup grid = group(R.id.video_gridviewList);
        assertTrue(grid.isShown());
        layout(grid);
        // Two peers in a video call show the grid, and cell 1 holds a peer's remote video.
        ViewGroup cell = (ViewGroup) grid.getChildAt(1);
        TXCloudVideoView cellVideo = (TXCloudVideoView) cell.getChildAt(0);
        String user = cellVideo.getUserId();
        assertSame(cellVideo, cloud().remoteViews.get(user));
        // Clicking the cell swaps it with the big window: the peer's video moves to the big window
        // and the local preview moves to the cell.
        cell.performClick();
        TXCloudVideoView max = page.findViewById(R.id.max_video_win);
        assertEquals(user, max.getUserId());
        assertSame(max, cloud().remoteViews.get(user));
        assertEquals("me", cellVideo.getUserId());
        assertSame(cellVideo, cloud().localPreviewView);
    }

    @Test
    public void buttonsMuteRouteCameraAndOwnVideo() {
        open("{\"callType\":3}");
        // The left button toggles microphone mute; in a voice call the right button toggles
        // between speaker and earpiece.
        host.click(page, R.id.left_icon_btu);
        assertTrue(cloud().localAudioMuted);
        host.click(page, R.id.left_icon_btu);
        assertFalse(cloud().localAudioMuted);
        host.click(page, R.id.right_icon_btu);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud().audioRoute);
        host.click(page, R.id.right_icon_btu);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud().audioRoute);

        open("{\"callType\":2}");
        // In a video call, the right button switches to the back camera and turns off encoder
        // mirroring.
        host.click(page, R.id.right_icon_btu);
        assertFalse(cloud().frontCamera);
        assertFalse(cloud().encoderMirror);
        // The own-video button mutes local video and shows the cover over the big window; a second
        // click undoes both.
        host.click(page, R.id.put_video_off);
        assertTrue(cloud().localVideoMuted);
        View cover = ((ViewGroup) page.findViewById(R.id.max_video_win).getParent()).getChildAt(2);
        assertEquals(View.VISIBLE, cover.getVisibility());
        host.click(page, R.id.put_video_off);
        assertFalse(cloud().localVideoMuted);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void hangUpCancelAndTheOtherSideEndTheCall() {
        open("{\"callType\":3}");
        // Cancel before anyone joins finishes the page without sending close.
        host.click(page, R.id.cancel_button);
        assertTrue(page.isFinishing());
        assertFalse(cloud().sentMessages.contains("2:close"));

        open("{\"callType\":3}");
        enters("peer", "P", 1);
        // Hanging up with a peer present sends close on command 2 before finishing.
        host.click(page, R.id.hangUp_button);
        assertTrue(page.isFinishing());
        assertTrue(cloud().sentMessages.contains("2:close"));

        open("{\"callType\":3,\"isCall\":true}");
        host.click(page, R.id.startcall);
        // Receiving close on command 2 ends an answered call.
        host.engine(l -> l.onRecvCustomCmdMsg("caller", 2, 1, "close".getBytes()));
        assertTrue(page.isFinishing());

        open("{\"callType\":3}");
        enters("peer", "P", 1);
        assertFalse(page.isFinishing());
        // The only peer leaving ends the call, unlike the two-peer case above.
        host.engine(l -> l.onRemoteUserLeaveRoom("peer", 0));
        assertTrue(page.isFinishing());
    }

    @Test
    public void countdownFollowsTheCallerAndClosesThePageAtZero() throws Exception {
        // With endTime 120 the clock counts down: the caller's 10 seconds leave 110, shown as
        // 01:50.
        open("{\"callType\":3,\"isCall\":true,\"endTime\":120}");
        host.click(page, R.id.startcall);
        host.engine(l -> l.onRecvCustomCmdMsg("caller", 1, 1, "10".getBytes()));
        waitMillis(100);
        assertEquals("01:50", child(R.id.max_user_avatar_view, 2));

        // With endTime 1, the first tick shows 00:01 and sends elapsed 0; one second later the
        // clock reads 00:00 and the page finishes.
        open("{\"callType\":3,\"endTime\":1}");
        host.engine(l -> l.onRemoteUserEnterRoom("peer"));
        waitMillis(100);
        assertEquals("00:01", child(R.id.max_user_avatar_view, 2));
        assertTrue(cloud().sentMessages.contains("1:0"));
        assertFalse(page.isFinishing());
        waitMillis(1000);
        assertEquals("00:00", child(R.id.max_user_avatar_view, 2));
        assertTrue(page.isFinishing());
    }

    @Test
    public void closingBeforeTheEngineServiceConnects() {
        // Binding the call service fails here, so the page never gets its engine connection;
        // destroying the page must still complete.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, VideoOrVoiceCallService.class));
        open("{\"callType\":2}");
        controller.destroy();
        assertTrue(page.isDestroyed());
    }

    @Test
    public void floatShowsWhileAwayWithLoadingThenTime() {
        open("{\"callType\":3}");
        // Without overlay permission, leaving the page adds no floating window.
        controller.pause();
        assertTrue(CallHost.windows(host.callService).isEmpty());
        // The float button then opens the system screen for granting overlay permission.
        host.click(page, R.id.floatBtu);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        controller.resume();

        // Once overlays are allowed, pausing the page adds one floating window, and resuming
        // removes it again.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause();
        List<View> windows = CallHost.windows(host.callService);
        assertEquals(1, windows.size());
        // In the panel, child 1 shows the peer's name and child 3 the loading view while nobody
        // has joined; child 2, the time, stays hidden until then.
        ViewGroup panel = (ViewGroup) ((ViewGroup) windows.get(0)).getChildAt(0);
        assertEquals("Bob", ((TextView) panel.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, panel.getChildAt(3).getVisibility());
        assertEquals(View.GONE, panel.getChildAt(2).getVisibility());
        controller.resume();
        assertTrue(CallHost.windows(host.callService).isEmpty());

        host.engine(l -> l.onRemoteUserEnterRoom("peer"));
        controller.pause();
        panel = (ViewGroup) ((ViewGroup) CallHost.windows(host.callService).get(0)).getChildAt(0);
        // After the peer joins, the panel hides the loading view and shows a running time such as
        // 00:03.
        assertEquals(View.GONE, panel.getChildAt(3).getVisibility());
        assertTrue(((TextView) panel.getChildAt(2)).getText().toString().matches("00:0\\d"));
        ((View) panel.getParent()).performClick();
        Intent back = shadowOf(host.app).getNextStartedActivity();
        assertEquals(VoiceOneByOneActivity.class.getName(), back.getComponent().getClassName());
        controller.resume();
        // With permission granted, the float button sends the task to the back instead of asking.
        host.click(page, R.id.floatBtu);
        assertTrue(shadowOf(page).isTaskMovedToBack());
    }

    @Test
    public void ringAndVibrationStopWhenThePeerEntersOrTheCallIsAnswered() {
        // Registers a ring file for MediaPlayer; the list gives the first page's player at index 0
        // and the second page's at index 1.
        List<ShadowMediaPlayer> players = CallHost.ring("/sdcard/ring.mp3");
        String ringing = "{\"callType\":3,\"enableVibrator\":true,\"enableAudio\":true,\"AudioPath\":\"/sdcard/ring.mp3\"";

        // An outgoing call vibrates and rings until the peer enters, then stops both and releases
        // the player.
        open(ringing + "}");
        assertTrue(host.vibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        host.engine(l -> l.onRemoteUserEnterRoom("peer"));
        assertFalse(host.vibrating());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // An incoming call rings and vibrates until it is answered.
        open(ringing + ",\"isCall\":true}");
        assertTrue(host.vibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        host.click(page, R.id.startcall);
        assertFalse(host.vibrating());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
