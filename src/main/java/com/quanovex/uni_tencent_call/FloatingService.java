/*
 * Shows a style-1 overlay window while the call page is away. For a joined video call (callType 0
 * or 2) the window plays the peer's big stream from the shared TRTC engine. In any other case it
 * shows a panel with the minWinText and time extras and copies the page's call-time text every
 * second. A tap restarts TRTCMainActivity_OneByOneVideo with the istask extra, and onDestroy stops
 * the ticking and removes the window.
 */
package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

/**
 * The style-1 floating window, an overlay shown while the call page is away: minWinText and the
 * call time as the page shows it, or the peer's video in a joined video call. A tap brings the
 * call page back; stopping the service removes the window.
 */
public class FloatingService extends Service {
    /** Set by the call page while it is in the background without having been left on purpose. */
    public static boolean isbackpage = false;

    /**
     * Runs on the main looper because showTime writes to a view. showTime posts itself again every
     * second until onDestroy removes it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View floatView;
    private TextView timeView;

    private final Runnable showTime = new Runnable() {
        @Override
        public void run() {
            // While the page has no time view, the panel keeps the last text it showed, which
            // starts as the "time" extra.
            if (TRTCMainActivity_OneByOneVideo.user_tab_call_time != null) {
                timeView.setText(TRTCMainActivity_OneByOneVideo.user_tab_call_time.getText());
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while a window is up does nothing, as does a restart with a null intent
        // or a missing overlay permission. Each case returns before anything is built.
        if (floatView != null || intent == null || !PermissionStatus.checkFloatPermission(this)) {
            return START_NOT_STICKY;
        }
        String userId = intent.getStringExtra("OneUserId");
        int callType = intent.getIntExtra("callType", 0);
        // Video needs both the isjoin extra and callType 0 or 2. For example, a joined call with
        // callType 1 gets the text panel.
        if (intent.getBooleanExtra("isjoin", false) && (callType == 0 || callType == 2)) {
            TXCloudVideoView videoView = new TXCloudVideoView(this);
            videoView.setUserId(userId);
            // Uses the engine that Plug.call stored in TRTCCloudClass.
            TRTCCloudClass.getTrtcCloud().startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, videoView);
            floatView = videoView;
        } else {
            LinearLayout panel = new LinearLayout(this);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundResource(R.color.call_panel);
            int padding = PermissionStatus.dip2px(this, 10);
            panel.setPadding(padding, padding, padding, padding);
            TextView textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.call_text));
            textView.setText(intent.getStringExtra("minWinText"));
            timeView = new TextView(this);
            timeView.setTextColor(getResources().getColor(R.color.call_text));
            timeView.setText(intent.getStringExtra("time"));
            panel.addView(textView);
            panel.addView(timeView);
            floatView = panel;
            // The ticking is started only for the panel, because timeView is set only in this
            // branch.
            handler.postDelayed(showTime, 1000);
        }
        // NEW_TASK is needed to start an activity from a service context. REORDER_TO_FRONT raises
        // an existing instance of the page instead of stacking a new one.
        floatView.setOnClickListener(v -> startActivity(new Intent(this, TRTCMainActivity_OneByOneVideo.class)
                .putExtra("istask", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
        PermissionStatus.addFloatWindow(this, floatView, 120, 180);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ticking is removed first so that showTime never writes to a view that has left the
        // window.
        handler.removeCallbacks(showTime);
        if (floatView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatView);
            floatView = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
