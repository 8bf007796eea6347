/*
 * Keeps a floating overlay window in step with a call while its page is away, and hands the shared
 * TRTC engine to bound callers. floatShow builds the window once. showLoading and hideLoading then
 * switch it between a waiting state and a running clock, and hideLoading also moves a remote
 * user's video into it. A single main-thread Runnable drives the clock from timeNum and endTime.
 * floatDismiss, also run on destroy, stops the clock and removes the window, so the next floatShow
 * starts from scratch.
 */
package com.quanovex.uni_tencent_call.style2;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Locale;

/**
 * The style-2 page's bound service: it hands out the TRTC engine and shows the floating window
 * while the page is away, with the peer's avatar and name (or their video in a video call), a
 * loading indicator until someone joins, then the call time.
 */
public class VideoOrVoiceCallService extends Service {
    /**
     * Every clock tick is posted here, on the main thread, because each one writes to a view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout floatView;
    private TXCloudVideoView videoView;
    private AVLoadingIndicatorView loadingView;
    private TextView nameView;
    private TextView timeView;
    /**
     * Seconds the next tick shows; hideLoading sets it from startTime.
     */
    private int timeNum;
    /**
     * Only its sign matters to the clock: above zero the clock counts down, otherwise it counts
     * up.
     */
    private int endTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Shows whole minutes and the remaining seconds, e.g. 65 as 01:05; minutes are not
            // capped, so 6000 shows as 100:00.
            timeView.setText(String.format(Locale.ROOT, "%02d:%02d", timeNum / 60, timeNum % 60));
            // Counting down from 3 shows 00:03, 00:02, 00:01 and 00:00, then timeNum becomes -1
            // and the chain ends. Counting up never goes below zero, so it runs until
            // removeCallbacks stops it.
            timeNum += endTime > 0 ? -1 : 1;
            if (timeNum >= 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public class CallServiceBind extends Binder {
        /**
         * Callers in the same process get the service object itself through this binder.
         */
        public VideoOrVoiceCallService getService() {
            return VideoOrVoiceCallService.this;
        }

        public TRTCCloud getTrtcCloud() {
            return TRTCCloud.sharedInstance(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CallServiceBind();
    }

    /** Shows the floating window, only with the overlay permission; a tap brings the page back. */
    public void floatShow(String avatar, String name, int callType, String userId, int count, int startTime, int endTime) {
        // A second call while the window is up does nothing, so views and fields are never built
        // twice. Without the overlay permission nothing is built, and the later update methods
        // return early because floatView stays null.
        if (floatView != null || !PermissionStatus.checkFloatPermission(this)) {
            return;
        }
        floatView = new FrameLayout(this);
        floatView.setBackgroundResource(R.color.call_panel);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        RoundedImageView avatarView = new RoundedImageView(this);
        // 48 dp in pixels; the loading indicator below is this wide and a quarter as tall, e.g. 96
        // by 24 pixels at density 2.
        int size = PermissionStatus.dip2px(this, 48);
        panel.addView(avatarView, new LinearLayout.LayoutParams(size, size));
        // If the avatar fails to load, the bundled image is drawn instead.
        Glide.with(getApplicationContext()).load(avatar).error(R.drawable.avater).into(avatarView);
        nameView = new TextView(this);
        nameView.setTextColor(Color.WHITE);
        nameView.setText(name);
        panel.addView(nameView);
        timeView = new TextView(this);
        timeView.setTextColor(Color.WHITE);
        panel.addView(timeView);
        loadingView = new AVLoadingIndicatorView(this);
        loadingView.setBackgroundResource(R.color.call_indicator);
        panel.addView(loadingView, new LinearLayout.LayoutParams(size, size / 4));
        floatView.addView(panel);
        // Only callType 2 with a count above zero gets video at once; otherwise the window starts
        // with avatar and name, and hideLoading may add video later.
        if (callType == 2 && count > 0) {
            showVideo(userId);
        }
        // NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
        // brings an existing page instance forward instead of stacking a new one.
        floatView.setOnClickListener(v -> startActivity(new Intent(this, VoiceOneByOneActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
        PermissionStatus.addFloatWindow(this, floatView, 96, 144);
    }

    /** Plays the user's video under the float's texts. */
    private void showVideo(String userId) {
        // Does nothing for an empty id or for the user already playing here, so repeated
        // hideLoading calls don't rebuild the view.
        if (TextUtils.isEmpty(userId) || videoView != null && userId.equals(videoView.getUserId())) {
            return;
        }
        if (videoView != null) {
            // The window holds one video view at a time, so the previous user's view is removed
            // first.
            floatView.removeView(videoView);
        }
        videoView = new TXCloudVideoView(this);
        videoView.setUserId(userId);
        // Index 0 puts the video beneath the panel, so the texts draw over it.
        floatView.addView(videoView, 0);
        TRTCCloud trtcCloud = TRTCCloud.sharedInstance(getApplicationContext());
        // Stopping first detaches the stream from whatever view it was rendering into, e.g. the
        // page's, before binding it to this one.
        trtcCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, videoView);
    }

    /** While nobody has joined: the loading indicator, no time. */
    public void showLoading() {
        if (floatView != null) {
            loadingView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.GONE);
        }
    }

    /**
     * Someone joined: the name, the time counting on from startTime (down when endTime > 0) and,
     * when a user is named, that user's video.
     */
    public void hideLoading(String userId, int startTime, int endTime, String name) {
        if (floatView == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        timeView.setVisibility(View.VISIBLE);
        nameView.setText(name);
        showVideo(userId);
        this.endTime = endTime;
        // The clock restarts from startTime on every call; e.g. hideLoading(id, 30, 60, name)
        // shows 00:30 and then counts down to 00:00.
        timeNum = startTime;
        // Removing the pending tick first keeps a single tick chain, so repeated calls don't make
        // the clock step twice a second.
        handler.removeCallbacks(tick);
        // Runs once right away so the time shows without waiting a second; after that it schedules
        // itself.
        tick.run();
    }

    public void floatDismiss() {
        // Stopped even when no window exists, so a running clock never outlives the dismiss.
        handler.removeCallbacks(tick);
        if (floatView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatView);
            // Clearing these lets a later floatShow build a new window, and keeps showVideo from
            // comparing against a removed view.
            floatView = null;
            videoView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay so it does not stay on screen after the service ends.
        floatDismiss();
    }
}
