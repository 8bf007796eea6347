package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.trtc.TRTCCloudListener;

/**
 * Runs what the style-1 page asks for through the "toType" extra: join, stopPlay, exitRoom,
 * showFloatingView and dismissFloatingView. It turns the engine's remote-user events into the
 * page's "CallState-&lt;package&gt;" broadcasts.
 */
public class VideoService extends Service {
    public interface OnsetState {
        void join();
    }

    /**
     * Static, so a callback set before the service exists is still used. It is called after every
     * join command.
     */
    private static OnsetState onsetState;
    private final PermissionStatus permissionStatus = new PermissionStatus();

    private final TRTCCloudListener listener = new TRTCCloudListener() {
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // Marks the call as answered, so a later join command skips the ringing.
            TRTCMainActivity_OneByOneVideo.isjoin = true;
            sendState("onRemoteUserEnterRoom", userId, false);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            sendState("onRemoteUserLeaveRoom", userId, false);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            sendState("onUserVideoAvailable", userId, available);
        }
    };

    public static void setState(OnsetState state) {
        onsetState = state;
    }

    /**
     * Uses the same action and package as Plug.sendState, so the page receives the engine's events
     * and the host's states the same way. For entering and leaving, "available" is false.
     */
    private void sendState(String state, String userId, boolean available) {
        Intent intent = new Intent("CallState-" + getPackageName());
        intent.setPackage(getPackageName());
        intent.putExtra("state", state);
        intent.putExtra("userId", userId);
        intent.putExtra("available", available);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no toType, so the start does nothing.
        String toType = intent == null ? null : intent.getStringExtra("toType");
        if ("join".equals(toType)) {
            TRTCCloudClass.getTrtcCloud().addListener(listener);
            // A relaunch into a call that is already joined rings no more.
            if (!TRTCMainActivity_OneByOneVideo.isjoin) {
                if (intent.getBooleanExtra("enableAudio", false)) {
                    permissionStatus.start(intent.getStringExtra("AudioPath"));
                }
                if (intent.getBooleanExtra("enableVibrator", false)) {
                    permissionStatus.startVibrator(this);
                }
            }
            // Runs whether or not the ringing was started.
            if (onsetState != null) {
                onsetState.join();
            }
        } else if ("stopPlay".equals(toType)) {
            stopPlay();
        } else if ("exitRoom".equals(toType)) {
            // The ringing stops before the engine leaves the room.
            stopPlay();
            TRTCCloudClass.getTrtcCloud().exitRoom();
        } else if ("showFloatingView".equals(toType)) {
            // Copies every extra of this start, such as OneUserId, callType, isjoin, minWinText
            // and time, and redirects it to FloatingService.
            startService(new Intent(intent).setClass(this, FloatingService.class));
        } else if ("dismissFloatingView".equals(toType)) {
            // Stopping FloatingService runs its onDestroy, which removes the window.
            stopService(new Intent(this, FloatingService.class));
        }
        return START_NOT_STICKY;
    }

    private void stopPlay() {
        permissionStatus.cancelVibrator();
        permissionStatus.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlay();
        TRTCCloudClass.getTrtcCloud().removeListener(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
