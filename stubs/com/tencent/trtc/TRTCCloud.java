// Stand-in for the Tencent TRTC SDK's engine (com.tencent.liteav:LiteAVSDK_TRTC): the real one is
// native code that drives camera, microphone and renderer and talks to Tencent's cloud. This one
// keeps the state each call sets, readable by a test, reports entering and leaving a room on the
// main thread, and invents no remote peer, message or error.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TRTCCloud {
    private static TRTCCloud instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TRTCCloudListener listener;
    public final List<TRTCCloudListener> listeners = new ArrayList<>();
    public TRTCCloudDef.TRTCParams params;
    public int scene = -1;
    public boolean inRoom;
    public String otherRoom;
    public TXCloudVideoView localPreviewView;
    public boolean frontCamera = true;
    public boolean localVideoMuted;
    public final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    public final Map<String, Integer> remoteFillModes = new HashMap<>();
    public final Set<String> mutedRemoteAudio = new HashSet<>();
    public boolean localAudioStarted;
    public boolean localAudioMuted;
    public int audioRoute = -1;
    public int volumeEvaluationInterval;
    public int debugViewLevel;
    public TRTCCloudDef.TRTCVideoEncParam encParam;
    public TRTCCloudDef.TRTCNetworkQosParam qosParam;
    public TRTCCloudDef.TRTCTranscodingConfig mixConfig;
    public int gSensorMode;
    public int encoderRotation;
    public boolean encoderMirror;
    public int localViewRotation;
    public int localViewFillMode;
    public int localViewMirror;
    public int beautyStyle;
    public float beautyLevel;
    public float whitenessLevel;
    public float ruddyLevel;
    /** Custom messages sent, each as "cmdID:text". */
    public final List<String> sentMessages = new ArrayList<>();

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud() {
            };
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        instance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void addListener(TRTCCloudListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TRTCCloudListener listener) {
        listeners.remove(listener);
    }

    private List<TRTCCloudListener> allListeners() {
        List<TRTCCloudListener> all = new ArrayList<>(listeners);
        if (listener != null) {
            all.add(0, listener);
        }
        return all;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        this.params = params;
        this.scene = scene;
        inRoom = true;
        final long start = SystemClock.elapsedRealtime();
        mainHandler.post(() -> {
            // Elapsed time here is at least 1 and entering never fails, so listeners always see
            // success, whereas the SDK reports a negative error code in onEnterRoom when entering
            // fails.
            long elapsed = Math.max(1, SystemClock.elapsedRealtime() - start);
            for (TRTCCloudListener l : allListeners()) {
                l.onEnterRoom(elapsed);
            }
        });
    }

    public void exitRoom() {
        inRoom = false;
        remoteViews.clear();
        localPreviewView = null;
        mainHandler.post(() -> {
            for (TRTCCloudListener l : allListeners()) {
                l.onExitRoom(0);
            }
        });
    }

    public void ConnectOtherRoom(String param) {
        otherRoom = param;
    }

    public void DisconnectOtherRoom() {
        otherRoom = null;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        localPreviewView = view;
    }

    public void stopLocalPreview() {
        localPreviewView = null;
    }

    public void muteLocalVideo(int streamType, boolean mute) {
        localVideoMuted = mute;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
    }

    public void setRemoteViewFillMode(String userId, int mode) {
        remoteFillModes.put(userId, mode);
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        encParam = param;
    }

    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
        qosParam = param;
    }

    /** No renderer runs here, so there is no picture: the listener gets null. */
    public void snapshotVideo(String userId, int streamType, TRTCCloudListener.TRTCSnapshotListener listener) {
        mainHandler.post(() -> listener.onSnapshotComplete(null));
    }

    public void startLocalAudio(int quality) {
        localAudioStarted = true;
    }

    public void stopLocalAudio() {
        localAudioStarted = false;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        if (mute) {
            mutedRemoteAudio.add(userId);
        } else {
            mutedRemoteAudio.remove(userId);
        }
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void enableAudioVolumeEvaluation(int interval) {
        volumeEvaluationInterval = interval;
    }

    public void showDebugView(int level) {
        debugViewLevel = level;
    }

    public void setLocalViewFillMode(int mode) {
        localViewFillMode = mode;
    }

    public void setLocalViewRotation(int rotation) {
        localViewRotation = rotation;
    }

    public void setLocalViewMirror(int mirrorType) {
        localViewMirror = mirrorType;
    }

    public void setVideoEncoderRotation(int rotation) {
        encoderRotation = rotation;
    }

    public void setVideoEncoderMirror(boolean mirror) {
        encoderMirror = mirror;
    }

    public void setGSensorMode(int mode) {
        gSensorMode = mode;
    }

    public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
        mixConfig = config;
    }

    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        sentMessages.add(cmdID + ":" + new String(data));
        return inRoom;
    }

    public TXDeviceManager getDeviceManager() {
        // switchCamera in this stub only records the flag and always returns 0, the SDK's success
        // code; no camera is touched, so a failed switch is never reported.
        return isFront -> {
            frontCamera = isFront;
            return 0;
        };
    }

    public TXBeautyManager getBeautyManager() {
        return new TXBeautyManager() {
            @Override
            public void setBeautyStyle(int style) {
                beautyStyle = style;
            }

            @Override
            public void setBeautyLevel(float level) {
                beautyLevel = level;
            }

            @Override
            public void setWhitenessLevel(float level) {
                whitenessLevel = level;
            }

            @Override
            public void setRuddyLevel(float level) {
                ruddyLevel = level;
            }
        };
    }
}
