/*
 * Acts as the uni-app side of a call for the tests, and does the Android work that Robolectric
 * leaves to the test. open runs Plug.call, wires the bound call service, builds the page and then
 * calls run. run is also called after every click and engine event: it idles the main looper and
 * hands each started service its command. Callback results collect in received, and the other
 * helpers read the engine's recorded fields, views, overlay windows, ring players and vibrator for
 * assertions.
 */
package com.quanovex.uni_tencent_call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.style2.VideoOrVoiceCallService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays the uni-app host for the tests: starts calls through Plug, and does what Android would:
 * delivers started services' commands, connects the bound service and runs the main thread.
 */
public class CallHost implements JSCallback {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every callback payload in arrival order, whether or not the caller keeps the callback alive;
     * last reads the newest.
     */
    public final List<Object> received = new ArrayList<>();
    public final Plug plug = new Plug();
    /**
     * run builds each controller on the first command for its service and reuses it for later
     * ones; a test sets it to null to get a fresh service.
     */
    public ServiceController<VideoService> videoService;
    public ServiceController<FloatingService> floatingService;
    public VideoOrVoiceCallService callService;

    public CallHost() {
        // Drops any engine left by an earlier test, so sharedInstance builds a new one and its
        // recorded state starts empty.
        TRTCCloud.destroySharedInstance();
        // Plug gets a Weex instance built on the test application.
        plug.mWXSDKInstance = new WXSDKInstance(app);
    }

    @Override
    public void invoke(Object data) {
        received.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        received.add(data);
    }

    public static JSONObject options(String json) {
        return JSONObject.parseObject(json);
    }

    public TRTCCloud cloud() {
        return TRTCCloud.sharedInstance(app);
    }

    /** Calls Plug.call with the options and builds the page it opened. */
    public <T extends Activity> ActivityController<T> open(Class<T> page, JSONObject options) {
        plug.call(options, this);
        // The intent Plug started, reused so the page is built with Plug's extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Intent bind = new Intent(app, VideoOrVoiceCallService.class);
        // The call service is created and its binder registered before the page is set up, so a
        // bind made while the page starts connects right away.
        callService = Robolectric.buildService(VideoOrVoiceCallService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, VideoOrVoiceCallService.class), callService.onBind(bind));
        // setup takes the page through create, start and resume; run then delivers anything those
        // steps posted or started.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        run();
        return controller;
    }

    /** Delivers the started services' commands and the main thread's pending work. */
    public void run() {
        // At most 49 rounds, so a service that keeps starting itself cannot loop the test forever;
        // the loop ends early once no command is waiting.
        for (int i = 1; i < 50; i++) {
            // Idling first lets posted work start services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Any service other than VideoService is handled as the floating service.
            if (intent.getComponent().getClassName().equals(VideoService.class.getName())) {
                if (videoService == null) {
                    videoService = Robolectric.buildService(VideoService.class, intent).create();
                }
                // The round number serves as the start id.
                videoService.withIntent(intent).startCommand(0, i);
            } else {
                if (floatingService == null) {
                    floatingService = Robolectric.buildService(FloatingService.class, intent).create();
                }
                floatingService.withIntent(intent).startCommand(0, i);
            }
        }
    }

    /** Plays the engine's report to every registered listener, as the cloud would. */
    public void engine(Consumer<TRTCCloudListener> event) {
        // The list is copied so a listener added or removed while handling the event does not
        // disturb the iteration; the single listener field is added after the list.
        List<TRTCCloudListener> all = new ArrayList<>(cloud().listeners);
        if (cloud().listener != null) {
            all.add(cloud().listener);
        }
        all.forEach(event);
        run();
    }

    public void click(Activity page, int id) {
        page.findViewById(id).performClick();
        run();
    }

    public static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity page, int id) {
        // Checks the view's own visibility flag only, not its parents'.
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public JSONObject last() {
        // Fails if nothing was received or if the newest payload is not a JSONObject.
        return (JSONObject) received.get(received.size() - 1);
    }

    /** Lets a ring at the path play, and gives the players the app creates from now on. */
    public static List<ShadowMediaPlayer> ring(String path) {
        // Registers a one-second clip with no prepare delay, so prepare and start succeed for this
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener is global, so a later ring call replaces it and this list stops
        // growing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    public boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** The overlay windows shown, leaving out the pages' own windows. */
    public static List<View> windows(android.app.Service service) {
        ShadowWindowManagerImpl shadow = Shadow.extract(service.getSystemService(WindowManager.class));
        List<View> windows = new ArrayList<>(shadow.getViews());
        // Each page window has a DecorView root; dropping those leaves the overlays.
        windows.removeIf(view -> view.getClass().getName().endsWith("DecorView"));
        return windows;
    }
}
