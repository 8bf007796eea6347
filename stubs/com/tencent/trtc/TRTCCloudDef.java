// Stand-in for the Tencent TRTC SDK (com.tencent.liteav:LiteAVSDK_TRTC), which is native Android
// code and cannot run here: only the constants and parameter classes this project uses, with the
// SDK's names and values.
package com.tencent.trtc;

import java.util.ArrayList;

public class TRTCCloudDef {
    public static final int TRTC_VIDEO_RESOLUTION_640_480 = 62;
    public static final int TRTC_VIDEO_RESOLUTION_480_270 = 106;
    public static final int TRTC_VIDEO_RESOLUTION_640_360 = 108;
    public static final int TRTC_VIDEO_RESOLUTION_960_540 = 110;
    public static final int TRTC_VIDEO_RESOLUTION_1280_720 = 112;
    public static final int TRTC_VIDEO_RESOLUTION_1920_1080 = 114;
    public static final int TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE = 0;
    public static final int TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 1;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_VIDEO_RENDER_MODE_FILL = 0;
    public static final int TRTC_VIDEO_RENDER_MODE_FIT = 1;
    public static final int TRTC_VIDEO_ROTATION_0 = 0;
    public static final int TRTC_VIDEO_ROTATION_90 = 1;
    public static final int TRTC_VIDEO_ROTATION_180 = 2;
    public static final int TRTC_VIDEO_ROTATION_270 = 3;
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_APP_SCENE_AUDIOCALL = 2;
    public static final int TRTC_APP_SCENE_VOICE_CHATROOM = 3;
    public static final int TRTCRoleAnchor = 20;
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1;
    public static final int TRTC_AUDIO_QUALITY_DEFAULT = 2;
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
    public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;
    public static final int TRTC_GSENSOR_MODE_DISABLE = 0;
    public static final int TRTC_GSENSOR_MODE_UIFIXLAYOUT = 2;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public String strRoomId;
        public int role;
        public String privateMapKey;
        public String businessInfo;

        public TRTCParams() {
        }

        public TRTCParams(int sdkAppId, String userId, String userSig, int roomId, String privateMapKey, String businessInfo) {
            this(sdkAppId, userId, userSig, privateMapKey, businessInfo);
            this.roomId = roomId;
        }

        public TRTCParams(int sdkAppId, String userId, String userSig, String strRoomId, String privateMapKey, String businessInfo) {
            this(sdkAppId, userId, userSig, privateMapKey, businessInfo);
            this.strRoomId = strRoomId;
        }

        private TRTCParams(int sdkAppId, String userId, String userSig, String privateMapKey, String businessInfo) {
            this.sdkAppId = sdkAppId;
            this.userId = userId;
            this.userSig = userSig;
            this.privateMapKey = privateMapKey;
            this.businessInfo = businessInfo;
        }
    }

    public static class TRTCVideoEncParam {
        public int videoResolution;
        public int videoResolutionMode;
        public int videoFps;
        public int videoBitrate;
    }

    /**
     * This class is empty here, while the SDK's class carries fields such as preference;
     * TRTCQuality and TRTCVideoFrame below are likewise empty, although the SDK's versions have
     * fields.
     */
    public static class TRTCNetworkQosParam {
    }

    public static class TRTCTranscodingConfig {
        public int appId;
        public int bizId;
        public int videoWidth;
        public int videoHeight;
        public int videoBitrate;
        public int videoFramerate;
        public int videoGOP;
        public int audioSampleRate;
        public int audioBitrate;
        public int audioChannels;
        public ArrayList<TRTCMixUser> mixUsers;
    }

    public static class TRTCMixUser {
        public String userId;
        public int x;
        public int y;
        public int width;
        public int height;
        public int zOrder;
    }

    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }

    public static class TRTCQuality {
    }

    public static class TRTCVideoFrame {
    }
}
