/*
 * Runs the screen of a TRTC voice or video call, either one-to-one or, when typenum is 2, with a
 * multi-person overlay. onCreate reads all call settings from the launch Intent, or from the
 * static saveIntent on an "istask" relaunch. It builds trtcParams and the views, then forwards
 * that Intent to VideoService as toType "join". The service's join() callback supplies the shared
 * TRTCCloud, after which the activity enters the room or, on the incoming-call page, only
 * previews. Remote-user events arrive as broadcasts to UserStateReceiver, static fields carry call
 * state across instances, and leaving or floating is requested from VideoService.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.quanovex.uni_tencent_call.TestCustomVideo.TestRenderVideoFrame;
import com.makeramen.roundedimageview.RoundedImageView;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Also receives the layout's listener callbacks, so remote audio mute and fill-mode requests
 * raised by TRTCVideoViewLayoutCallVideo are applied to trtcCloud.
 */
public class TRTCMainActivity_OneByOneVideo extends AppCompatActivity implements View.OnClickListener, TRTCVideoViewLayoutCallVideo.ITRTCVideoViewLayoutListener {
    private static final String TAG = "OneByOneVideo";
    /**
     * Holds the local and remote video views; views are found or created per user id through
     * onMemberEnter and getCloudVideoViewByUseId.
     */
    private TRTCVideoViewLayoutCallVideo mVideoViewLayout;
    /**
     * Built once in onCreate; its userId is the local id used for the local view, for status
     * updates and for the first entry of the cloud mix.
     */
    private TRTCCloudDef.TRTCParams trtcParams;
    /**
     * Stays null until VideoService calls join(); most methods below dereference it without a
     * check, so they must only run after that callback.
     */
    private TRTCCloud trtcCloud;
    /**
     * Registered in join() and removed in onDestroy only when it was created.
     */
    private TRTCCloudListenerImpl trtcListener;

    private ImageView ivBeauty;
    private ImageView ivVoice;
    private ImageView ivLog;
    private ImageView ivCamera;
    private ImageView ivVideo;
    private ImageView ivShowMode;
    /**
     * Static view showing the call time written by setTimeShow; its current text is passed to
     * Plug.setReturn on hang-up, decline and room entry, and to the floating window.
     */
    static TextView user_tab_call_time;

    private TextView tvRoomId;
    private EditText etRoomId;
    private EditText etUserId;
    private LinearLayout onebyonelinearLayout_max;
    private boolean bBeautyEnable = true;
    private boolean bEnableAudio = true;
    private boolean beingLinkMic = false;
    private boolean bEnableVideoTab = true;
    /**
     * true while the voice-only right button has the speaker route selected (bq4 icon); false
     * means the earpiece (bq3 icon).
     */
    private boolean isRoute = true;
    /**
     * Cycles 0, 1, 2 in onChangeLogStatus and is passed straight to showDebugView.
     */
    private int iDebugLevel = 0;
    private String mUserIdBeingLink = "";
    /**
     * Remote users currently placed in the cloud mix; updateCloudMixtureParams lays them out in
     * iteration order, and enterRoom clears it.
     */
    private HashSet<String> mRoomMembers = new HashSet<String>();
    private boolean mEnableCustomVideoCapture = false;
    /**
     * Local mic mute state toggled by the left button when callType is 3.
     */
    private boolean ismute = false;

    private ImageView floatingDialog;
    private int mBeautyLevel = 5;   /// 美颜级别
    private int mWhiteningLevel = 3;
    private int mRuddyLevel = 2;
    private int mBeautyStyle = 0;
    /**
     * Taken from the "sdkAppId" extra, defaulting to 0, and passed to both TRTCParams
     * constructors.
     */
    private int mSdkAppId = -1;
    private int videoFps = 15;
    private int videoBitrate = 850;
    private String promptText;
    /**
     * Static flag that is true while the incoming-call answer and decline buttons are shown;
     * answering or declining sets it false, and enterRoom only joins the room once it is false.
     */
    private static boolean iscallPageState = false;
    /**
     * Selects the starting local video state in enterRoom (values 0 to 3); value 3 also makes the
     * left button a mute toggle in tabVideoVoice, and typenum 2 switches it to 3 when the remote
     * video stops.
     */
    private int callType = 0;
    /**
     * Set whenever the screen is closing or moving to the back on purpose, so onPause neither
     * marks FloatingService.isbackpage nor opens a floating window; onResume clears it.
     */
    private boolean isretclose = false;
    /**
     * 1 hides the floating button and skips both the floating window in onPause and its dismissal
     * in onResume; 0 enables them.
     */
    private int isshowFloat = 0;
    /**
     * 1 makes onResume request landscape orientation.
     */
    private int isorientation = 0;
    static Handler timeHandler = new Handler();
    static Date beginDate = null;
    private int videoRotationNum = 0;
    private int videoEncoderRotation = 0;
    private int videoResolutionMode = 0;
    /**
     * With isEnableTabVideo false, true means the call is in voice mode, where the left button
     * mutes the mic and VideoAvailable ignores further events.
     */
    private boolean isMuteState = false;

    /**
     * Current mic mute in that voice mode; tabMute restores it from leftState.
     */
    private boolean isMuteTab = false;
    /**
     * Negation of the "isEnableVideo" extra, defaulting to true; forced false for typenum 2 and in
     * userOut. It picks between the tabMute path and the tabVideoVoice path in VideoAvailable and
     * in the left button.
     */
    private boolean isEnableTabVideo = true;
    /**
     * 1 gives the small avatar a rounded corner in initView; maxImageMode does the same for the
     * large avatars with a fixed radius of 50.
     */
    private int minImageMode = 0;
    private int maxImageMode = 0;
    private String minWinText;
    private String videoResolution;
    private String playPath = "";
    private boolean enableVibrator = false;
    private boolean enableAudio = false;
    private boolean hideTabVoice = false;
    private boolean enableGSensor = false;
    /**
     * Whether the keyguard was active at creation; while true, onPause does not open the floating
     * window.
     */
    private boolean isLocked = false;
    /**
     * Keyguard lock disabled in onCreate so the call shows over the lock screen, and re-enabled in
     * onDestroy.
     */
    private KeyguardManager.KeyguardLock kl;
    /**
     * 2 selects the multi-person layout branches throughout; any other value keeps the one-to-one
     * layout.
     */
    private int typenum = 1;
    /**
     * Call limit in seconds; a positive value turns the displayed timer into a countdown and
     * closes the screen at zero (see setTimeShow).
     */
    private int endTime = 0;
    private UserStateReceiver userStateReceiver;


    /**
     * Id of the single remote user, set in userJoin; static so a relaunch can replay it and so
     * onResume and the answer button can rebind that user's view.
     */
    private static String OneUserId = "";
    private boolean isCalls;
    /**
     * Button texts parsed from the "btuText" extra, read by the keys hangUpText, cancelText,
     * leftButtonText and rightButtonText; the two button texts may hold variants split on "|". It
     * is only replaced when the extra is present, and its readers dereference it directly, so the
     * extra must have been supplied at least once.
     */
    private static JSONObject btuText;
    /**
     * Parsed from "setBeautyStyle"; enterRoom reads beautyStyle, beautyLevel, whitenessLevel and
     * ruddinessLevel from it as ints.
     */
    private JSONObject setBeautyStyle;
    private RoundedImageView user_avatar;
    private String avatar;
    private String myavatar;
    private String username;
    private String myname;

    private TextView user_name;
    /**
     * false when the activity was relaunched with "istask"; together with isjoin this makes join()
     * replay the earlier remote user, and it makes startLocalVideo restart the preview.
     */
    private boolean isnew = true;
    /**
     * Per-user custom renderers; userOut stops and removes the leaving user's entry.
     */
    private HashMap<String, TestRenderVideoFrame> mCustomRenderMap = new HashMap<String, TestRenderVideoFrame>(10);
    /**
     * Read to decide whether a relaunch replays the remote user, whether onResume rebinds the
     * remote view and whether the preview is restarted; a fresh launch resets it to false.
     */
    public static boolean isjoin = false;
    /**
     * Whether local video is on. onEnableVideo and tabMute flip it, so callers often set it to the
     * opposite of the wanted state first; many other paths assign it directly.
     */
    public static boolean bEnableVideo = true;
    /**
     * Camera facing passed to startLocalPreview and switchCamera; the right button flips it during
     * a video call, and a fresh launch resets it to true.
     */
    public static boolean frontCamera = true;
    /**
     * Set from the "onBg" broadcast; while true, VideoAvailable discards every event.
     */
    public static boolean iosbg = false;
    /**
     * Intent of the latest fresh launch; an "istask" relaunch uses it instead of its own Intent,
     * and the answer button writes the cleared "isCall" flag into it.
     */
    private static Intent saveIntent;
    /**
     * Passed to addHwFlags in setFullScreenWindowLayoutInDisplayCutout.
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;
    /**
     * Last availability accepted by VideoAvailable, replayed in join() after a relaunch.
     */
    private static boolean saveAvailable;

    /**
     * Equals the negation of the last enableAudioHandFree argument, so true means speaker; tabMute
     * reads it to restore the route.
     */
    private static boolean rightState;//右边按钮
    /**
     * Mic mute remembered from the voice-mode left button; tabMute restores it when video turns
     * off, and several paths reset it to false.
     */
    private static boolean leftState;//左边按钮


    private ImageView user_tab_voice_icon;
    private ImageView user_tab_video;
    private TextView user_tab_voice_title;
    private TextView user_tab_voice_icon_tit;
    private TextView user_close_tit;
    private TextView user_tab_video_tit;
    private RelativeLayout user_join_call;



    /**
     * Setup order matters: window flags and requestWindowFeature come before setContentView, the
     * Intent extras are read before initView uses btuText and trtcParams, and trtcCloud only
     * exists once VideoService calls join().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView, which happens further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//SDK版本号21 代表Android 5.0
            View decorView = this.getWindow().getDecorView();
            // Lets content draw under a transparent status bar while keeping a stable layout.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        }

        //锁屏时亮屏并显示窗口
        getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setFullScreenWindowLayoutInDisplayCutout(getWindow());
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, after the
            // cutout flag has been tried.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Disabling the keyguard together with the window flags above lets an incoming call appear
        // over the lock screen.
        kl = keyguardManager.newKeyguardLock("1");
        kl.disableKeyguard();
        // Read after disableKeyguard; the result is kept in isLocked for onPause.
        isLocked = keyguardManager.inKeyguardRestrictedInputMode();
        Intent intent = getIntent();
        // An "istask" relaunch ignores its own extras and reads everything from saveIntent; a
        // fresh launch resets the static call flags and stores its Intent for later relaunches.
        if (intent.getBooleanExtra("istask", false)) {
            //判断来电时是否是新开启的APP
            isnew = false;
            intent = saveIntent;
        } else {
            isjoin = false;
            frontCamera = true;
            iosbg = false;
            isnew = true;
            saveIntent = intent;
        }
        // Must precede every findViewById below, starting with the wait text.
        setContentView(R.layout.main_activity_call);
        mSdkAppId = intent.getIntExtra("sdkAppId", 0);
        int roomid = intent.getIntExtra("roomId", 0);
        typenum = intent.getIntExtra("typenum", 1);
        String userId = intent.getStringExtra("userId");
        String userSig = intent.getStringExtra("userSig");
        username = intent.getStringExtra("username");
        avatar = intent.getStringExtra("avatar");
        myname = intent.getStringExtra("myname");
        myavatar = intent.getStringExtra("myavatar");
        callType = intent.getIntExtra("callType", 0);
        isshowFloat = intent.getIntExtra("isshowFloat", 0);
        isorientation = intent.getIntExtra("isorientation", 0);
        Log.i("isshowFloat", "isshowFloat=====" + isshowFloat);
        // btuText keeps its earlier value when the extra is missing.
        if (intent.getStringExtra("btuText") != null) {
            btuText = JSONObject.parseObject(intent.getStringExtra("btuText"));
        }
        videoRotationNum = intent.getIntExtra("setVideoRotation", 0);
        videoEncoderRotation = intent.getIntExtra("videoEncoderRotation", 0);
        videoResolutionMode = intent.getIntExtra("videoResolutionMode", 0);
        iscallPageState = intent.getBooleanExtra("isCall", false);
        playPath = intent.getStringExtra("AudioPath");
        enableVibrator = intent.getBooleanExtra("enableVibrator", false);
        enableAudio = intent.getBooleanExtra("enableAudio", false);
        hideTabVoice = intent.getBooleanExtra("hideTabVoice", false);
        enableGSensor = intent.getBooleanExtra("enableGSensor", false);
        minWinText = intent.getStringExtra("minWinText");
        videoResolution = intent.getStringExtra("videoResolution");
        setBeautyStyle = JSONObject.parseObject(intent.getStringExtra("setBeautyStyle"));
        videoFps = intent.getIntExtra("videoFps", 15);
        videoBitrate = intent.getIntExtra("videoBitrate", 850);
        String waitText = intent.getStringExtra("wait");
        TextView textview_wting = findViewById(R.id.waitText);
        textview_wting.setText(waitText);
        promptText = intent.getStringExtra("prompt");
        String strRoomId = intent.getStringExtra("strRoomId");
        // A missing or empty key becomes "".
        String privateMapKey = TextUtils.isEmpty(intent.getStringExtra("privateMapKey")) ? "" : intent.getStringExtra("privateMapKey");
        // The extra is inverted: "isEnableVideo" true gives isEnableTabVideo false, and a missing
        // extra gives true.
        isEnableTabVideo = intent.getBooleanExtra("isEnableVideo", false) ? false : true;
        minImageMode = intent.getIntExtra("minImageMode", 0);
        maxImageMode = intent.getIntExtra("maxImageMode", 0);
        isCalls = intent.getBooleanExtra("isCalls", false);
        endTime = intent.getIntExtra("endTime", 0);

        // A non-empty string room id wins over the numeric one; the other constructor arguments
        // are the same.
        if (!TextUtils.isEmpty(strRoomId)) {
            trtcParams = new TRTCCloudDef.TRTCParams(mSdkAppId, userId, userSig, strRoomId, privateMapKey, "");
        } else {
            trtcParams = new TRTCCloudDef.TRTCParams(mSdkAppId, userId, userSig, roomid, privateMapKey, "");
        }

        if (typenum == 2) {
            isEnableTabVideo = false;//多人时不换
        }

        // Runs after trtcParams and btuText are set, since initView reads both.
        initView();
        // The same Intent, with every call extra, is redirected to VideoService. On a relaunch
        // this is saveIntent itself, so saveIntent then also carries VideoService as its class and
        // "join" as toType.
        intent.setClass(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        intent.putExtra("toType", "join");
        startService(intent);
        // join() is the point from which trtcCloud is usable; before it, setStartLocalVideo does
        // nothing and other trtcCloud calls would throw a NullPointerException.
        VideoService.setState(new VideoService.OnsetState() {
            @Override
            public void join() {
                Log.e(TAG, "====加入vvvv==");
                // Shared instance obtained from TRTCCloudClass rather than created here.
                trtcCloud = TRTCCloudClass.getTrtcCloud();
                trtcListener = new TRTCCloudListenerImpl(TRTCMainActivity_OneByOneVideo.this);
                trtcCloud.addListener(trtcListener);
                // An incoming-call page (isCall true) only starts the local preview here.
                // enterRoom runs later, when the answer button clears iscallPageState.
                if (!iscallPageState) {
                    enterRoom();
                } else {
                    setStartLocalVideo();
                }
                // On a relaunch into a call that is already joined, the remote user and their last
                // video state are replayed from the static OneUserId and saveAvailable. This
                // rebuilds the views of the earlier instance.
                if (!isnew && isjoin) {
                    // Selects the speaker before the earlier remote user and video state are
                    // replayed.
                    enableAudioHandFree(false);
                    userJoin(OneUserId);
                    VideoAvailable(OneUserId, saveAvailable);
                }

            }
        });


    }

    /**
     * Sends toType "stopPlay" to VideoService; called when the remote user joins and when the
     * incoming call is answered or declined.
     */
    private void stopPlay() {
        Intent intent = new Intent(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        intent.putExtra("toType", "stopPlay");
        startService(intent);
    }


    /**
     * Looks up a vendor LayoutParamsEx class by reflection, wraps the window attributes in it and
     * calls addHwFlags with FLAG_NOTCH_SUPPORT. On devices without that class or method the
     * exception is logged and the window is left as it is; a null window returns at once.
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (window == null) {
            return;
        }
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        try {
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);

        } catch (ClassNotFoundException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }


    /**
     * Below Android 6.0 it returns true. Otherwise, if either CAMERA or RECORD_AUDIO is missing,
     * it requests both with request code 1005 and returns false at once, before the user answers;
     * the toast appears only when the camera rationale should be shown.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(getApplicationContext(), "允许使用摄像头及麦克风权限才能正常使用", Toast.LENGTH_SHORT).show();
                }

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1005);

                return false;
            }
        }
        return true;
    }



    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "===回到前台显示===");
        // Forces landscape only when isorientation is 1 and another orientation is currently
        // requested.
        if (isorientation == 1 && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Clears the intentional-close flag so the next onPause behaves normally again.
        isretclose = false;
        if (isshowFloat == 0) {
            // When floating windows are enabled and a video call is joined, the remote stream is
            // stopped and restarted on the view onMemberEnter returns, binding it to this screen
            // again.
            if (trtcCloud != null && isjoin && bEnableVideo) {
                trtcCloud.stopRemoteView(OneUserId);
                TXCloudVideoView remotecloudVideoView = mVideoViewLayout.onMemberEnter(OneUserId);
                trtcCloud.startRemoteView(OneUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remotecloudVideoView);
            }
            // Any floating window is closed once the screen is back in front.
            dismissFloatingView();
        }
        FloatingService.isbackpage = false;
        // Restarts the local preview; does nothing before join().
        setStartLocalVideo();
    }

    /**
     * Guarded by the null check so onResume can call it before join() has supplied trtcCloud.
     */
    private void setStartLocalVideo() {
        if (trtcCloud != null) {
            /// 本地预览视频
            if (bEnableVideo) {
                startLocalVideo(true);///开启本地预览
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An intentional close (isretclose) does not count as going to the background.
        if (!isretclose) {
            FloatingService.isbackpage = true;
        }
        // The floating window opens only when floating is enabled, the device was not locked at
        // creation and overlay permission is granted.
        if (!isretclose && isshowFloat == 0 && !isLocked) {
            if (checkFloatPermission(this)) {
                showFloatingView();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One unregisterReceiver call removes both registrations made in initView, since both use
        // the same receiver.
        unregisterReceiver(userStateReceiver);
        // Restores the keyguard disabled in onCreate.
        kl.reenableKeyguard();
        if (trtcListener != null) {
            trtcCloud.removeListener(trtcListener);
        }
    }


    // 关闭悬浮面板
    private void dismissFloatingView() {
        // Asks VideoService to close the floating window.
        Intent intent = new Intent();
        intent.putExtra("toType", "dismissFloatingView");
        intent.setClass(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        startService(intent);
    }

    // 显示悬浮面板
    private void showFloatingView() {
        // Hands VideoService what the floating window needs: the answer-page state, the current
        // time text, the join state, its label, the call type and the remote user id.
        Intent intent = new Intent();
        intent.putExtra("toType", "showFloatingView");
        intent.putExtra("iscallPageState", iscallPageState);
        intent.putExtra("time", user_tab_call_time.getText().toString());
        intent.putExtra("isjoin", isjoin);
        intent.putExtra("minWinText", minWinText);
        intent.putExtra("callType",callType);
        intent.putExtra("OneUserId",OneUserId);
        intent.setClass(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        startService(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10012 is the request code of the overlay settings screen opened by the floating button;
        // either outcome clears isretclose so onPause shows the floating window again when
        // allowed.
        if (requestCode == 10012 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                Log.e(TAG, "已经打开悬浮窗权限");
                isretclose = false;
            } else {
                isretclose = false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and does nothing, so the call screen cannot be left that way.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Switches the screen from waiting to in-call for userId: stops playback, shows that user's
     * view and the hang-up button, swaps the wait controls for the in-call buttons and selects the
     * speaker. In voice mode it also relabels the left button; with bEnableVideo false there, a
     * text such as "Mute|Voice|Off" shows "Voice", while a text whose "|" sits at index 0 or 1 is
     * shown whole.
     */
    private void userJoin(final String userId) {
        // Stored statically for onResume, the answer button and the relaunch replay.
        OneUserId = userId;
        TXCloudVideoView remotecloudVideoView;
        stopPlay();
        remotecloudVideoView = mVideoViewLayout.onMemberEnter(userId);
        // onMemberEnter may return null, in which case the hang-up button is not shown here.
        if (remotecloudVideoView != null) {
            findViewById(R.id.user_close).setVisibility(View.VISIBLE);
            user_close_tit.setVisibility(View.VISIBLE);
            remotecloudVideoView.setVisibility(View.VISIBLE);
            // The floating button only appears once a remote user is present, unless floating is
            // disabled.
            if (isshowFloat == 0) {
                floatingDialog.setVisibility(View.VISIBLE);
            }

        }
        //多人通话的提示语
        if (typenum == 2) {
            // With typenum 2 the large overlay is hidden and its prompt text taken from
            // saveIntent.
            if (onebyonelinearLayout_max != null) {
                onebyonelinearLayout_max.setVisibility(View.GONE);
            }
            TextView textview_wting_max = findViewById(R.id.textview_wting_max);
            textview_wting_max.setText(saveIntent.getStringExtra("prompt"));
        }
        ivCamera.setVisibility(View.GONE);
        user_tab_voice_title.setVisibility(View.GONE);
        user_join_call.setVisibility(View.GONE);

        user_tab_voice_icon.setVisibility(View.VISIBLE);
        user_tab_video.setVisibility(View.VISIBLE);
        user_tab_voice_icon_tit.setVisibility(View.VISIBLE);
        user_tab_video_tit.setVisibility(View.VISIBLE);
        // hideTabVoice hides the left button only in one-to-one calls.
        if (hideTabVoice && typenum != 2) {
            user_tab_voice_icon.setVisibility(View.GONE);
            user_tab_voice_icon_tit.setVisibility(View.GONE);
        }
        // The close label changes from cancelText to hangUpText once connected.
        user_close_tit.setText(btuText.getString("hangUpText"));
        if (!bEnableVideo) {
            String leftButtonText = btuText.getString("leftButtonText");
            // callType 3 keeps the left button as a mute toggle with the unmuted icon.
            if (callType == 3) {
                user_tab_voice_icon_tit.setText(leftButtonText);
                user_tab_voice_icon.setImageResource(R.drawable.bqd);
            } else {
                if (leftButtonText.indexOf("|") > 1) {
                    String[] array = leftButtonText.split("\\|");
                    user_tab_voice_icon_tit.setText(bEnableVideo ? array[0] : array[1]);

                } else {
                    user_tab_voice_icon_tit.setText(leftButtonText);
                }
                user_tab_voice_icon.setImageResource(bEnableVideo ? R.drawable.tab_voice : R.drawable.tab_video_icon);
            }
            // Shows the speaker icon, matching enableAudioHandFree(false) just below.
            user_tab_video.setImageResource(R.drawable.bq4);


        }
        enableAudioHandFree(false);
        // Reports the local user's state with the "join" tag and the peer's name and avatar.
        mVideoViewLayout.updateVideoStatus(trtcParams.userId, bEnableVideo, false, username, avatar, myname, myavatar, "join", promptText, maxImageMode);
    }

    /**
     * Handles the remote user leaving: isEnableTabVideo false and isMuteState true make any later
     * VideoAvailable call return at once, the floating window closes and the user's custom
     * renderer stops. isretclose is set so the finish() that follows in the receiver opens no
     * floating window.
     */
    private void userOut(String userId) {
        isEnableTabVideo = false;
        isMuteState = true;
        dismissFloatingView();
        updateCloudMixtureParams();
        TestRenderVideoFrame remoteFrame = mCustomRenderMap.get(userId);
        if (remoteFrame != null) {
            remoteFrame.stop();
            mCustomRenderMap.remove(userId);
        }
        isretclose = true;
    }

    /**
     * Ignored when the tab switch is off and muted, or while the peer is in the background
     * (iosbg). Otherwise the last state is stored in saveAvailable for replay on relaunch.
     */
    private void VideoAvailable(final String userId, boolean available) {
        Log.e(TAG, "==VideoAvailable===切换=" + available + "==iosbg=" + iosbg);
        // The early return also skips the saveAvailable update, so a relaunch replays the state
        // from before the lock.
        if ((!isEnableTabVideo && isMuteState) || iosbg) {
            return;
        }
        saveAvailable = available;
        if (available) {
            // onMemberEnter returns the view for userId or null; with null nothing is rendered,
            // but the user still joins the mix below.
            final TXCloudVideoView remotecloudVideoView = mVideoViewLayout.onMemberEnter(userId);
            if (remotecloudVideoView != null) {
                //创建远程视图
                trtcCloud.setRemoteViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
                trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remotecloudVideoView);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 这里编写需要更新UI的代码
                        remotecloudVideoView.setUserId(userId);
                    }
                });
            }
            // Added so updateCloudMixtureParams below places the user in the mix.
            mRoomMembers.add(userId);
            /**
             * 单人通话的开关属性
             * */
            if (!isEnableTabVideo) {
                // bEnableVideo is set false so that tabMute's flip turns video on (false becomes
                // true), giving the video icons and, for one-to-one, a local status update.
                // Nothing happens once voice mode (isMuteState) is active.
                if (!isMuteState) {
                    bEnableVideo = false;
                    tabMute(0);
                }
            } else {
                // With bEnableVideo false, tabVideoVoice either toggles mute (callType 3) or runs
                // tabVideoOrVoice, which stops the local preview and reports video off.
                bEnableVideo = false;
                tabVideoVoice();
            }
            //更新混流参数
            updateCloudMixtureParams();
            if (typenum == 2) {
                if (onebyonelinearLayout_max != null) {//接通时最大化时要关闭
                    onebyonelinearLayout_max.setVisibility(View.GONE);
                }
            }

        } else {
            // In the multi-person layout a lost remote stream shows the large overlay again and
            // switches callType to 3.
            if (typenum == 2) {
                if (onebyonelinearLayout_max != null) {//没接通时，显示在最大化的时候和关闭的样式
                    onebyonelinearLayout_max.setVisibility(View.VISIBLE);
                }
                callType = 3;//只播语音
            }
            // The view is released only after rendering into it stops.
            trtcCloud.stopRemoteView(userId);
            mVideoViewLayout.onMemberLeave(userId);
            mRoomMembers.remove(userId);
            updateCloudMixtureParams();
            /**
             * 单人通话的开关属性
             * */
            if (!isEnableTabVideo) {
                // Enters voice mode once: bEnableVideo true is flipped by tabMute(1) to false, so
                // all views are removed, the mic is unmuted because leftState was just cleared,
                // and the route saved in rightState is restored.
                if (!isMuteState) {
                    isMuteState = true;
                    leftState = false;
                    bEnableVideo = true;
                    tabMute(1);
                }

            } else {
                // Unless callType is 3, tabVideoOrVoice with bEnableVideo true keeps the local
                // view visible but stops the preview, and reports video on.
                bEnableVideo = true;
                tabVideoVoice();
            }
        }
        // The multi-person layout skips the per-user status update.
        if (typenum != 2) {
            mVideoViewLayout.updateVideoStatus(userId, available, false, username, avatar, myname, myavatar, "available", promptText, maxImageMode);
        }
    }

    /**
     * Parses "mm:ss", minutes first. With endTime 0 the text is shown as given; with a positive
     * endTime the remaining time is shown, e.g. "01:30" gives 90 s and endTime 300 shows "03:30",
     * while 300 s or more elapsed closes the screen. Text without a colon or with non-numeric
     * parts throws.
     */
    private void setTimeShow(String time) {
        String[] timeArr = time.split(":");
        int seconds = Integer.parseInt(timeArr[1]);
        int minutes = Integer.parseInt(timeArr[0]);
        int totalSecond = minutes * 60 + seconds;
        user_tab_call_time.setVisibility(View.VISIBLE);
        if (endTime > 0) {
            totalSecond = endTime - totalSecond;
            // isretclose is set first so closing at the limit opens no floating window.
            if (totalSecond <= 0) {
                isretclose = true;
                finish();
            } else {
                int minute = totalSecond / 60;
                int second = totalSecond % 60;
                // %02d pads each part, so 65 remaining seconds shows "01:05".
                String timeShow = new Formatter().format("%02d:%02d", minute, second).toString();
                user_tab_call_time.setText(timeShow);
            }
        } else {
            user_tab_call_time.setText(time);
        }
    }

    /**
     * Leaves through VideoService rather than finishing directly; the activity closes when
     * onExitRoom or a close broadcast arrives.
     */
    @Override
    public void onBackPressed() {
        exitRoom();
    }

    /**
     * Wires all views and listeners. It reads btuText and trtcParams, so onCreate must have set
     * them, and it registers the broadcast receiver that onDestroy unregisters.
     */
    private void initView() {
        // Each layout id here must exist in main_activity_call, because initClickableLayout sets a
        // listener without a null check.
        initClickableLayout(R.id.ll_beauty);
        initClickableLayout(R.id.ll_camera);
        initClickableLayout(R.id.ll_voice);
        initClickableLayout(R.id.ll_log);
        initClickableLayout(R.id.ll_role);
        initClickableLayout(R.id.ll_more);
        mVideoViewLayout = findViewById(R.id.ll_mainview);
        // The local user id is bound to the layout and to its first view, which holds the local
        // preview.
        mVideoViewLayout.setUserId(trtcParams.userId);
        mVideoViewLayout.setListener(this);
        mVideoViewLayout.getCloudVideoViewByIndex(0).setUserId(trtcParams.userId);
        ivShowMode = findViewById(R.id.iv_show_mode);
        ivShowMode.setOnClickListener(this);

        ivBeauty = findViewById(R.id.iv_beauty);
        ivLog = findViewById(R.id.iv_log);
        ivVoice = findViewById(R.id.iv_mic);
        ivCamera = findViewById(R.id.user_tab_voice);
        ivVideo = findViewById(R.id.iv_more);

        etRoomId = findViewById(R.id.edit_room_id);
        etUserId = findViewById(R.id.edit_user_id);

        user_tab_voice_title = findViewById(R.id.user_tab_voice_title);
        user_tab_voice_icon_tit = findViewById(R.id.user_tab_voice_icon_tit);
        user_close_tit = findViewById(R.id.user_close_tit);
        user_tab_video_tit = findViewById(R.id.user_tab_video_tit);
        user_tab_voice_icon = findViewById(R.id.user_tab_voice_icon);
        user_tab_video = findViewById(R.id.user_tab_video);

        user_name = findViewById(R.id.user_name);
        user_avatar = findViewById(R.id.user_avatar_icon);
        if (minImageMode == 1) {
            // dip2px keeps the radius in dp, e.g. 55 dp at density 3.0 becomes 165 px.
            user_avatar.setCornerRadius(dip2px(55));
        }
        user_tab_call_time = findViewById(R.id.user_tab_call_time);

        floatingDialog = findViewById(R.id.floatingDialog);
        // With floating disabled the button stays hidden; otherwise it shows now only for typenum
        // 2, and userJoin shows it for one-to-one calls.
        if (isshowFloat == 1) {
            floatingDialog.setVisibility(View.GONE);
        } else {
            if (typenum == 2) {
                floatingDialog.setVisibility(View.VISIBLE);
            }
        }
        floatingDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving so the onPause caused by moveTaskToBack does not open a
                // second floating window.
                isretclose = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0才用动态权限
                    if (!checkFloatPermission(TRTCMainActivity_OneByOneVideo.this)) {
                        // Without overlay permission the system settings screen opens with request
                        // code 10012; onActivityResult then clears isretclose.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 10012);
                    } else {
                        showFloatingView();
                        moveTaskToBack(true);
                    }
                } else {
                    showFloatingView();
                    moveTaskToBack(true);
                }

            }
        });

        // An empty avatar or name keeps the layout's defaults.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this).load(avatar).centerCrop().into(user_avatar);
        }
        if (!TextUtils.isEmpty(username)) {
            user_name.setText(username);
        }
        // Pre-connection label; userJoin replaces it with hangUpText.
        user_close_tit.setText(btuText.getString("cancelText"));
        String rightButtonText = btuText.getString("rightButtonText");
        // bEnableVideo still holds its static value here, before enterRoom sets it; e.g.
        // "Switch|Speaker" with video on shows "Switch". A separator at index 0 or 1 shows the
        // whole text.
        if (rightButtonText.indexOf("|") > 1) {
            String[] array = rightButtonText.split("\\|");
            user_tab_video_tit.setText(bEnableVideo ? array[0] : array[1]);
        } else {
            user_tab_video_tit.setText(rightButtonText);
        }

        String leftButtonText = btuText.getString("leftButtonText");
        if (leftButtonText.indexOf("|") > 1) {
            String[] array = leftButtonText.split("\\|");
            user_tab_voice_icon_tit.setText(bEnableVideo ? array[0] : array[1]);
        } else {
            user_tab_voice_icon_tit.setText(leftButtonText);
        }
        // Final because the incoming-call block below shows it again for one-to-one calls.
        final LinearLayout onebyonelinearLayout = findViewById(R.id.onebyonelinearLayout);
        onebyonelinearLayout.setVisibility(View.GONE);
        user_join_call = findViewById(R.id.user_join_call);

        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.user_tab_voice).setOnClickListener(this);
        tvRoomId = findViewById(R.id.tv_room_id);
        // Shows the numeric room id held in trtcParams.
        tvRoomId.setText("" + trtcParams.roomId);

        // Leaves through VideoService; isbackpage is cleared first so the exit is not taken for
        // going to the background.
        findViewById(R.id.rtc_double_room_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatingService.isbackpage = false;
                exitRoom();
            }
        });

        /**
         *  接听的时候挂断按钮
         * */
        findViewById(R.id.user_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hang-up: marks an intentional close, leaves the room, reports code 1 with the
                // call time and finishes at once instead of waiting for onExitRoom.
                FloatingService.isbackpage = false;
                isretclose = true;
                exitRoom();
                Plug.setReturn(1, user_tab_call_time.getText().toString(), null);
                finish();
            }
        });
        /**
         *  接听的时候的模块
         */

        user_tab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the incoming page this button answers: playback stops, the answer and decline
                // buttons hide, the hang-up button shows and the call joins; saveIntent gets
                // isCall false so a relaunch does not show the answer page again.
                if (iscallPageState) {
                    stopPlay();
                    user_tab_voice_icon.setVisibility(View.INVISIBLE);
                    user_tab_voice_icon_tit.setVisibility(View.INVISIBLE);

                    findViewById(R.id.user_close).setVisibility(View.VISIBLE);
                    user_close_tit.setVisibility(View.VISIBLE);

                    user_tab_video.setVisibility(View.INVISIBLE);
                    user_tab_video_tit.setVisibility(View.INVISIBLE);
                    iscallPageState = false;
                    saveIntent.putExtra("isCall", iscallPageState);
                    // enterRoom must run before userJoin and VideoAvailable. It sets bEnableVideo
                    // from callType and actually joins now that iscallPageState is false.
                    enterRoom();
                    userJoin(OneUserId);
                    VideoAvailable(OneUserId, true);

                } else {
                    // During a call it switches the camera when video is on, or toggles the audio
                    // route in voice mode: isRoute false selects the earpiece with the bq3 icon,
                    // true the speaker with bq4.
                    if (bEnableVideo) {
                        frontCamera = !frontCamera;
                        trtcCloud.getDeviceManager().switchCamera(frontCamera);
                    } else {
                        isRoute = !isRoute;
                        if (!isRoute) {
                            user_tab_video.setImageResource(R.drawable.bq3);
                            enableAudioHandFree(true);
                        } else {
                            user_tab_video.setImageResource(R.drawable.bq4);
                            enableAudioHandFree(false);
                        }
                    }
                }
            }
        });
        user_tab_voice_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the incoming page this button declines: it leaves, reports code 9 with the
                // time text and finishes.
                if (iscallPageState) {
                    isretclose = true;
                    iscallPageState = false;
                    stopPlay();
                    exitRoom();
                    Plug.setReturn(9, user_tab_call_time.getText().toString(), null);
                    finish();
                    return;
                }
                // In voice mode the button toggles the mic and records the state in leftState so
                // tabMute can restore it.
                if (isMuteState && !isEnableTabVideo) {
                    isMuteTab = !isMuteTab;
                    leftState = isMuteTab;
                    trtcCloud.muteLocalAudio(isMuteTab);
                    user_tab_voice_icon.setImageResource(isMuteTab ? R.drawable.bqc : R.drawable.bqd);
                } else {
                    // Otherwise it drops the remote video: both remembered states clear, the
                    // remote view stops, tabVideoVoice updates the local side, and the user leaves
                    // the views and the mix; typenum 2 also shows the large overlay and switches
                    // to callType 3.
                    leftState = false;
                    rightState = false;
                    trtcCloud.stopRemoteView(OneUserId);
                    tabVideoVoice();
                    if (typenum == 2) {
                        onebyonelinearLayout_max.setVisibility(View.VISIBLE);
                        callType = 3;//只播语音
                        mVideoViewLayout.removeAllViews();
                    } else {
                        mVideoViewLayout.onMemberLeave(OneUserId);
                    }
                    mRoomMembers.remove(OneUserId);
                    updateCloudMixtureParams();
                }
            }
        });
        // One receiver gets both filters, "CallState-<package>" plus the two "trtc_close" actions,
        // and dispatches on the "state" extra; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering to it.
        userStateReceiver = new UserStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CallState" + "-" + this.getPackageName());
        ContextCompat.registerReceiver(this, userStateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter trtc_closefilter = new IntentFilter();
        trtc_closefilter.addAction("trtc_close" + "-" + this.getPackageName());
        trtc_closefilter.addAction("trtc_close");
        ContextCompat.registerReceiver(this, userStateReceiver, trtc_closefilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //多人会议初始化时
        if (typenum == 2) {
            // The multi-person overlay starts visible with the peer's avatar, name and the "wait"
            // text from saveIntent.
            onebyonelinearLayout_max = findViewById(R.id.onebyonelinearLayout_max);
            onebyonelinearLayout_max.setVisibility(View.VISIBLE);

            RoundedImageView user_avatar_max = findViewById(R.id.user_avatar_max);
            if (maxImageMode == 1) {
                // Radius 50 is in pixels, unlike the dp-based small avatar.
                user_avatar_max.setCornerRadius(50);
            }
            if (!TextUtils.isEmpty(avatar)) {
                Glide.with(this).load(avatar).centerCrop().into(user_avatar_max);
            }
            TextView textview_userid_max = findViewById(R.id.textview_userid_max);
            textview_userid_max.setText(username);
            TextView textview_wting_max = findViewById(R.id.textview_wting_max);
            textview_wting_max.setText(saveIntent.getStringExtra("wait"));

        }


        //接听来电的处理
        if (iscallPageState) {
            // Incoming-call layout: the left button becomes decline and the right button answer,
            // each labelled with the first "|" variant or a fixed default, and the hang-up and
            // camera buttons hide.
            user_tab_voice_icon.setVisibility(View.VISIBLE);
            user_tab_voice_icon.setImageResource(R.drawable.bc6);
            user_tab_voice_icon_tit.setVisibility(View.VISIBLE);
            if (leftButtonText.indexOf("|") > 1) {
                String[] array = leftButtonText.split("\\|");
                if (array.length >= 1) {
                    user_tab_voice_icon_tit.setText(array[0]);
                } else {
                    user_tab_voice_icon_tit.setText("拒绝");
                }
            } else {
                user_tab_voice_icon_tit.setText("拒绝");
            }

            findViewById(R.id.user_close).setVisibility(View.INVISIBLE);
            user_close_tit.setVisibility(View.INVISIBLE);
            ivCamera.setVisibility(View.GONE);
            user_join_call.setVisibility(View.GONE);
            // The one-to-one incoming panel shows only when typenum is not 2.
            if (typenum != 2) {
                onebyonelinearLayout.setVisibility(View.VISIBLE);
            }
            user_tab_video.setVisibility(View.VISIBLE);
            user_tab_video.setImageResource(R.drawable.b8f);
            user_tab_video_tit.setVisibility(View.VISIBLE);
            if (rightButtonText.indexOf("|") > 1) {
                String[] array = rightButtonText.split("\\|");
                if (array.length >= 1) {
                    user_tab_video_tit.setText(array[0]);
                } else {
                    user_tab_video_tit.setText("接听");
                }
            } else {
                user_tab_video_tit.setText("接听");
            }
            // Local variable shadowing the field; it targets the incoming panel's image, not
            // user_avatar_icon.
            RoundedImageView user_avatar = findViewById(R.id.user_avatar);
            if (maxImageMode == 1) {
                user_avatar.setCornerRadius(50);
            }
            if (!TextUtils.isEmpty(avatar)) {
                Glide.with(this).load(avatar).centerCrop().into(user_avatar);
            }
            TextView textview_userid = findViewById(R.id.textview_userid);
            textview_userid.setText(username);
            TextView textview_wting = findViewById(R.id.textview_wting);
            textview_wting.setText(saveIntent.getStringExtra("wait"));

        }

    }

    /**
     * With callType 3 the left button is a plain mute toggle; any other type refreshes the tab
     * buttons through tabVideoOrVoice.
     */
    private void tabVideoVoice() {
        Log.e(TAG, "纯语音通话:-->");
        if (callType == 3) {
            ismute = !ismute;
            trtcCloud.muteLocalAudio(ismute);
            user_tab_voice_icon.setImageResource(ismute ? R.drawable.bqc : R.drawable.bqd);
        } else {
            tabVideoOrVoice();
        }
    }


    /**
     * 判断悬浮窗口权限是否打开
     *
     * @return true 允许   false禁止
     */
    private boolean checkFloatPermission(Context context) {
        // From Android 6.0 it calls Settings.canDrawOverlays by reflection, and any exception
        // gives false; from 4.4 it checks the app op instead, and older versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean ret = false;
            try {
                Class clazz = Settings.class;
                Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                ret = (boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getAppOps(context);
        } else {
            return true;
        }
    }

    /**
     * 以下代码只能在>=4.4设备上使用，反射用到的方法是在4.4加入的
     * 检测悬浮窗权限
     */
    private static boolean getAppOps(Context context) {
        // Calls AppOpsManager.checkOp(int, int, String) by reflection with op code 24, the calling
        // uid and the package name; only MODE_ALLOWED counts as granted, and any exception or a
        // missing service gives false.
        try {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            if (object == null) {
                return false;
            }
            Class localClass = object.getClass();
            Class[] arrayOfClass = new Class[3];
            arrayOfClass[0] = Integer.TYPE;
            arrayOfClass[1] = Integer.TYPE;
            arrayOfClass[2] = String.class;
            Method method = localClass.getMethod("checkOp", arrayOfClass);
            if (method == null) {
                return false;
            }
            Object[] arrayOfObject1 = new Object[3];
            arrayOfObject1[0] = Integer.valueOf(24);
            arrayOfObject1[1] = Binder.getCallingUid();
            arrayOfObject1[2] = context.getPackageName();
            int m = ((Integer) method.invoke(object, arrayOfObject1)).intValue();
            return m == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 获取LinearLayout并绑定点击事件
     */
    private LinearLayout initClickableLayout(int res) {
        // Binds this activity as the click listener, so onClick dispatches by view id.
        LinearLayout linearLayout = findViewById(res);
        linearLayout.setOnClickListener(this);
        return linearLayout;
    }

    /**
     * Rounds to the nearest pixel: 55 dp at density 2.75 gives 151.25 + 0.5, truncated to 151.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Flips bEnableVideo and restyles both buttons, using "|" variant 1 with video on and variant
     * 2 with it off; fewer than three variants fall back to fixed texts. type 0 sends a local
     * status update in one-to-one calls, type 1 removes all views. When video ends, the mic mute
     * comes back from leftState and the route from rightState.
     */
    private void tabMute(int type) {
        bEnableVideo = !bEnableVideo;
        Log.e(TAG, "===startLocalVideo==a02==" + bEnableVideo);
        user_tab_voice_icon.setImageResource(bEnableVideo ? R.drawable.tab_voice : R.drawable.bqd);
        String leftButtonText = btuText.getString("leftButtonText");
        String rightButtonText = btuText.getString("rightButtonText");
        // e.g. "Mute|Camera|Mic off" shows "Camera" with video on and "Mic off" with it off.
        if (leftButtonText.indexOf("|") > 1) {
            String[] array = leftButtonText.split("\\|");
            if (array.length >= 3) {
                user_tab_voice_icon_tit.setText(bEnableVideo ? array[1] : array[2]);
            } else {
                user_tab_voice_icon_tit.setText("静音");
            }
        } else {
            user_tab_voice_icon_tit.setText(leftButtonText);
        }
        user_tab_video.setImageResource(bEnableVideo ? R.drawable.tab_video : R.drawable.bq4);
        if (rightButtonText.indexOf("|") > 1) {
            String[] array = rightButtonText.split("\\|");
            if (array.length >= 3) {
                user_tab_video_tit.setText(bEnableVideo ? array[1] : array[2]);
            } else {
                user_tab_video_tit.setText("免提");
            }
        } else {
            user_tab_video_tit.setText(rightButtonText);
        }
        // The route is reset to speaker first. When video is off, the block below replaces it with
        // the route stored in rightState before the reset.
        boolean savedRightState = rightState;
        enableAudioHandFree(false);
        // typenum 2 with type 0 gets no status update.
        if (typenum != 2 && type == 0) {
            mVideoViewLayout.updateVideoStatus(trtcParams.userId, bEnableVideo, false, username, avatar, myname, myavatar, "", promptText, maxImageMode);
        } else if (type == 1) {
            mVideoViewLayout.removeAllViews();
        }
        if (!bEnableVideo) {
            Log.e(TAG, "====leftState===" + leftState + "==rightState==" + rightState);
            isMuteTab = leftState;
            trtcCloud.muteLocalAudio(isMuteTab);
            user_tab_voice_icon.setImageResource(isMuteTab ? R.drawable.bqc : R.drawable.bqd);
            // rightState holds the negation of the last enableAudioHandFree argument. false means
            // the earpiece was chosen last, so that route is selected again.
            if (!savedRightState) {
                isRoute = false;
                user_tab_video.setImageResource(R.drawable.bq3);
                enableAudioHandFree(true);
            } else {
                isRoute = true;
                user_tab_video.setImageResource(R.drawable.bq4);
                enableAudioHandFree(false);
            }
        }

    }

    /**
     * Stops the local preview whatever bEnableVideo is, since startLocalVideo(false) either stops
     * at once or reaches its stop branch. It then sets the buttons to their third "|" variant or
     * fixed defaults, resets the route to speaker and reports bEnableVideo to the layout.
     */
    private void tabVideoOrVoice() {
        startLocalVideo(false);
        Log.e(TAG, "====hhhhh==" + bEnableVideo);
        if (!isEnableTabVideo) {
            // With tab switching off, the left icon is always the unmuted mic.
            user_tab_voice_icon.setImageResource(R.drawable.bqd);
        } else {
            user_tab_voice_icon.setImageResource(bEnableVideo ? R.drawable.tab_voice : R.drawable.tab_video_icon);
        }
        String leftButtonText = btuText.getString("leftButtonText");
        String rightButtonText = btuText.getString("rightButtonText");
        if (leftButtonText.indexOf("|") > 1) {
            String[] array = leftButtonText.split("\\|");
            if (array.length >= 3) {
                user_tab_voice_icon_tit.setText(array[2]);
            } else {
                user_tab_voice_icon_tit.setText("静音");
            }
        } else {
            // Unlike tabMute, a text without "|" here falls back to the fixed label instead of the
            // text itself.
            user_tab_voice_icon_tit.setText("静音");
        }
        user_tab_video.setImageResource(bEnableVideo ? R.drawable.tab_video : R.drawable.bq4);
        if (rightButtonText.indexOf("|") > 1) {
            String[] array = rightButtonText.split("\\|");
            if (array.length >= 3) {
                user_tab_video_tit.setText(array[2]);
            } else {
                user_tab_video_tit.setText("免提");
            }
        } else {
            user_tab_video_tit.setText("免提");
        }
        enableAudioHandFree(false);
        mVideoViewLayout.updateVideoStatus(trtcParams.userId, bEnableVideo, false, username, avatar, myname, myavatar, "", promptText, maxImageMode);
    }

    /**
     * Applies encoder settings from the Intent: videoResolution must be non-null, and any string
     * other than the six listed, e.g. "320x240", keeps 960x540. videoResolutionMode 0 selects
     * portrait and every other value landscape. Network QoS uses a default-built parameter.
     */
    private void setTRTCCloudParam() {
        TRTCCloudDef.TRTCVideoEncParam param = new TRTCCloudDef.TRTCVideoEncParam();
        int videoResolutionVal = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
        if (videoResolution.equals("1920x1080")) {
            videoResolutionVal = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080;
        } else if (videoResolution.equals("1280x720")) {
            videoResolutionVal = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720;
        } else if (videoResolution.equals("960x540")) {
            videoResolutionVal = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
        } else if (videoResolution.equals("640x360")) {
            videoResolutionVal = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;
        } else if (videoResolution.equals("640x480")) {
            videoResolutionVal = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480;
        } else if (videoResolution.equals("480x270")) {
            videoResolutionVal = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270;
        }
        param.videoResolution = videoResolutionVal;
        param.videoFps = videoFps;
        param.videoBitrate = videoBitrate;
        param.videoResolutionMode = videoResolutionMode == 0 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;

        trtcCloud.setVideoEncoderParam(param);
        TRTCCloudDef.TRTCNetworkQosParam netqos = new TRTCCloudDef.TRTCNetworkQosParam();
        trtcCloud.setNetworkQosParam(netqos);


    }

    /**
     * Requires trtcCloud and setBeautyStyle. Each branch sets bEnableVideo to the opposite of the
     * wanted state because onEnableVideo flips it: callType 0 and 2 end with video on, 1 and 3
     * with video off, and 2 and 3 also hide the camera button. Any other value leaves video
     * unchanged. The room is only entered when the incoming page is not showing.
     */
    private void enterRoom() {
        setTRTCCloudParam();
        if (callType == 0) {
            bEnableVideo = false;
            onEnableVideo();
        } else if (callType == 1) {
            bEnableVideo = true;
            onEnableVideo();
        } else if (callType == 2) {
            user_tab_voice_title.setVisibility(View.GONE);
            ivCamera.setVisibility(View.GONE);
            bEnableVideo = false;
            onEnableVideo();
        } else if (callType == 3) {
            user_tab_voice_title.setVisibility(View.GONE);
            ivCamera.setVisibility(View.GONE);
            bEnableVideo = true;
            onEnableVideo();
        }
        //美颜参数
        TXBeautyManager txBeautyManager = trtcCloud.getBeautyManager();
        txBeautyManager.setBeautyStyle(setBeautyStyle.getIntValue("beautyStyle"));
        txBeautyManager.setBeautyLevel(setBeautyStyle.getIntValue("beautyLevel"));
        txBeautyManager.setWhitenessLevel(setBeautyStyle.getIntValue("whitenessLevel"));//美白
        txBeautyManager.setRuddyLevel(setBeautyStyle.getIntValue("ruddinessLevel"));//红润
        enableGSensor(enableGSensor);//结合手机方向进行画面旋转
        // Cleared before entering so the first mix update lists no stale users.
        mRoomMembers.clear();
        if (!iscallPageState) {
            trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);//入参： 格式：TRTCCloudDef/TRTCParams的构造函数，scene 应用场景，目前支持视频通话（TRTC_APP_SCENE_VIDEOCALL）和在线直播（TRTC_APP_SCENE_LIVE）两种场景
        }
    }

    /**
     * Asks VideoService to leave; the screen closes later through onExitRoom or a close broadcast.
     */
    private void exitRoom() {
        Intent intent = new Intent(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        intent.putExtra("toType", "exitRoom");
        startService(intent);
    }

    /**
     * Dispatches the click ids registered in initView; ll_role has no action.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_show_mode) {  // 设置视频显示模式：平铺模式、悬浮模式
            onChangeMode();
        } else if (v.getId() == R.id.ll_beauty) {  // 美颜设置
            onChangeBeauty();
        } else if (v.getId() == R.id.user_tab_voice) {  // 打开关闭摄像头
            onEnableVideo();
        } else if (v.getId() == R.id.ll_voice) {   // 打开关闭麦克风
            onEnableAudio();
        } else if (v.getId() == R.id.ll_log) {
            // 日志信息设置
            onChangeLogStatus();
        } else if (v.getId() == R.id.ll_role) {
        } else if (v.getId() == R.id.ll_more) {   // 更多设置
            onShowMoreDlg();
        } else if (v.getId() == R.id.btn_confirm) {   // 联麦确认
            startLinkMic();
        } else if (v.getId() == R.id.btn_cancel) {    // 联麦取消
            hideLinkMicLayout();
        }
    }

    private void onChangeMode() {
        // changeMode returns the new mode; 1 shows the float icon, anything else the grid icon.
        int nMode = mVideoViewLayout.changeMode();
        ivShowMode.setImageResource(nMode == 1 ? R.mipmap.ic_float : R.mipmap.ic_gird);
    }

    /**
     * Only flips the flag and icon; beauty settings are applied in enterRoom from setBeautyStyle.
     */
    private void onChangeBeauty() {
        //美颜设置
        bBeautyEnable = !bBeautyEnable;

        ivBeauty.setImageResource(bBeautyEnable ? R.mipmap.beauty : R.mipmap.beauty2);
    }

    /**
     * Flips bEnableVideo, then starts or stops the preview and updates the local status to match.
     * user_join_call is shown only with video on, and never for typenum 2.
     */
    private void onEnableVideo() {
        //打开关闭摄像头
        bEnableVideo = !bEnableVideo;
        Log.e(TAG, "===startLocalVideo==a04=vv=" + bEnableVideo);
        startLocalVideo(bEnableVideo);
        mVideoViewLayout.updateVideoStatus(trtcParams.userId, bEnableVideo, true, username, avatar, myname, myavatar, "", promptText, maxImageMode);
        user_join_call.setVisibility(bEnableVideo ? View.VISIBLE : View.GONE);
        ivCamera.setImageResource(bEnableVideo ? R.drawable.bpk : R.drawable.bpm_video);
        if (typenum == 2) {//去掉自己的遮罩层
            user_join_call.setVisibility(View.GONE);
        }

    }

    private void onEnableAudio() {
        //打开关闭麦克风
        bEnableAudio = !bEnableAudio;
        // The SDK takes a mute flag, so the enable state is inverted.
        trtcCloud.muteLocalAudio(!bEnableAudio);
        ivVoice.setImageResource(bEnableAudio ? R.mipmap.mic_disable : R.mipmap.mic_enable);
    }

    private void onChangeLogStatus() {
        // Cycles 0, 1, 2, 0; only level 0 shows the log2 icon.
        iDebugLevel = (iDebugLevel + 1) % 3;
        ivLog.setImageResource((iDebugLevel == 0) ? R.mipmap.log2 : R.mipmap.log);
        trtcCloud.showDebugView(iDebugLevel);
    }

    private void onShowMoreDlg() {
        // 显示更多按钮对应的控制界面
        ivVideo.setImageResource(bEnableVideoTab ? R.mipmap.ic_change_tab : R.mipmap.ic_change);  //修改更多按钮背景
        if (bEnableVideoTab) {
            bEnableVideoTab = false;
        } else {
            bEnableVideoTab = true;
        }
    }

    /**
     * Layout callback; enable true unmutes the remote user's audio.
     */
    @Override
    public void onEnableRemoteAudio(String userId, boolean enable) {
        //开启关闭远端音频
        trtcCloud.muteRemoteAudio(userId, !enable);
    }

    @Override
    public void onEnableRemoteVideo(String userId, boolean enable) {
    }

    /**
     * Both values of enable select FILL.
     */
    @Override
    public void onChangeVideoFillMode(String userId, boolean enable) {
        //填充 FillMode.FILL_MODE_FILL  适应 FillMode.FILL_MODE_FIT
        trtcCloud.setRemoteViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
    }


    private void setVideoFillMode(boolean bFillModeFill) {
        //填充 FillMode.FILL_MODE_FILL  适应 FillMode.FILL_MODE_FIT
        if (bFillModeFill) {
            trtcCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
        } else {
            trtcCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
        }
    }

    /**
     * Any other angle, e.g. 45, falls back to no rotation.
     */
    private void setVideoRotation(int rotationDegrees) {
        switch (rotationDegrees) {
            case 90:
                trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
                break;
            case 180:
                trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_180);
                break;
            case 270:
                trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
                break;
            default:
                trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
                break;
        }
    }

    /**
     * The three fixed angles also disable G-sensor rotation; the default case sets 0 and leaves
     * the G-sensor mode as it is.
     */
    private void setVideoEncoderRotation(int rotationDegrees) {
        switch (rotationDegrees) {
            case 90:
                trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
                trtcCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
                break;
            case 180:
                trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
                trtcCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_180);
                break;
            case 270:
                trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
                trtcCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
                break;
            default:
                trtcCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
                break;
        }
    }

    private void enableAudioCapture(boolean bEnabled) {
        if (bEnabled) {
            // Speech quality is the only capture mode used here, matching the receiver's
            // startLocalAudio call.
            trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
        } else {
            trtcCloud.stopLocalAudio();
        }
    }

    /**
     * Stores the negated flag in rightState for tabMute. false selects the speaker and true the
     * earpiece.
     */
    private void enableAudioHandFree(boolean bEnabled) {
        rightState = !bEnabled;
        if (bEnabled == false) {
            trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else {
            trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
    }

    private void enableVideoEncMirror(boolean bEnabled) {
        //开启或关闭视频编码器镜像（影响分享出去的画面）
        trtcCloud.setVideoEncoderMirror(bEnabled);
    }

    private void setLocalViewMirrorMode(int mode) {
        //完全由自己控制 LoaclView 显不显示镜像
        trtcCloud.setLocalViewMirror(mode);
    }

    private void enableGSensor(boolean enabled) {
        // UIFIXLAYOUT when enabled; enterRoom passes the "enableGSensor" extra.
        if (enabled) {
            trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT);
        } else {
            trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        }
    }

    private void enableAudioVolumeEvaluation(boolean enabled) {
        // Turning it off also hides the layout's volume bars.
        if (enabled) {
            //开启或关闭说话声音音量提示,参数表示决定了 SDK 触发 onUserVoiceVolume 回调的时间间隔，单位为毫秒，建议设置为300ms以上；
            //但是为0的时候不会触发，等于0的时候表示关闭音量提示
            trtcCloud.enableAudioVolumeEvaluation(200);
        } else {
            trtcCloud.enableAudioVolumeEvaluation(0);//为0的时候不会触发，等于0的时候表示关闭音量提示
            mVideoViewLayout.hideAudioVolumeProgressBar();
        }
    }

    /**
     * Rebuilds the whole mix config on each call: a 544x960 canvas at 15 fps and 1000 kbps with 48
     * kHz mono audio at 64 kbps, the local user filling it at zOrder 0 and remote users from
     * mRoomMembers as small tiles. Nothing is sent unless Plug.isCloudMixture is set.
     */
    private void updateCloudMixtureParams() {
        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();
        config.appId = -1;
        config.bizId = -1;
        config.videoWidth = 544;
        config.videoHeight = 960;
        config.videoGOP = 3;
        config.videoFramerate = 15;
        config.videoBitrate = 1000;
        config.audioSampleRate = 48000;
        config.audioBitrate = 64;
        config.audioChannels = 1;

        //自己的画面铺满整个混流画布
        TRTCCloudDef.TRTCMixUser mixUser = new TRTCCloudDef.TRTCMixUser();
        mixUser.userId = trtcParams.userId;
        mixUser.zOrder = 0;
        mixUser.x = 0;
        mixUser.y = 0;
        mixUser.width = 544;
        mixUser.height = 960;
        config.mixUsers = new ArrayList<>();
        config.mixUsers.add(mixUser);

        if (Plug.isCloudMixture) {
            //其他成员以小画面叠加在上面，最多排列6个
            int index = 0;
            // The first three remote users go to x=368, with y=30+index*304: 30, 334 and 638, each
            // 171x304. Users 3 to 5 go to x=5, with y=910-(index-3)*304-304: index 3 gives 606, 4
            // gives 302, 5 gives -2. From index 6 on the size stays 0.
            for (String userId : mRoomMembers) {
                TRTCCloudDef.TRTCMixUser remoteUser = new TRTCCloudDef.TRTCMixUser();
                remoteUser.userId = userId;
                // zOrder index + 1 keeps each tile above the local layer. HashSet iteration order
                // decides the slots, so tile position does not follow join order.
                remoteUser.zOrder = index + 1;
                if (index < 3) {
                    remoteUser.x = 368;
                    remoteUser.y = 30 + index * 304;
                    remoteUser.width = 171;
                    remoteUser.height = 304;
                } else if (index < 6) {
                    remoteUser.x = 5;
                    remoteUser.y = 910 - (index - 3) * 304 - 304;
                    remoteUser.width = 171;
                    remoteUser.height = 304;
                }
                config.mixUsers.add(remoteUser);
                index++;
            }
            Log.e("TranscodingConfig", "==vvvv==");
            trtcCloud.setMixTranscodingConfig(config);
        }
    }

    /**
     * Most callbacks read the activity through mContext and do nothing once it has been cleared;
     * several callbacks are left empty because the UserStateReceiver broadcasts drive those events
     * here.
     */
    class TRTCCloudListenerImpl extends TRTCCloudListener implements TRTCCloudListener.TRTCVideoRenderListener {
        private WeakReference<TRTCMainActivity_OneByOneVideo> mContext;

        public TRTCCloudListenerImpl(TRTCMainActivity_OneByOneVideo activity) {
            super();
            mContext = new WeakReference<>(activity);
        }

        /**
         * 错误回调，表示 SDK 不可恢复的错误，一定要监听并分情况给用户适当提示
         *
         * @param errCode 错误码
         * @param errMsg  错误信息
         * @param extInfo 扩展信息字段，个别错误码可能会带额外的信息帮助定位问题
         */
        @Override
        public void onError(int errCode, String errMsg, Bundle extInfo) {
            TRTCMainActivity_OneByOneVideo activity = mContext.get();
            if (activity != null) {
                // Same error mapping as the receiver's onError branch; -3301 additionally leaves
                // the room.
                if (errCode == -100013) {
                    Toast.makeText(activity, "欠费导致服务暂停", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102005) {
                    Toast.makeText(activity, "房间不存在", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102003) {
                    Toast.makeText(activity, "签名错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
                }
                if (errCode == -3301) {
                    activity.exitRoom();
                }
            }
        }

        @Override
        public void onEnterRoom(long result) {
            TRTCMainActivity_OneByOneVideo activity = mContext.get();
            // Only a positive result counts as entered: the layout is told, the mix is published
            // and code 2 is reported with the time text.
            if (activity != null && result > 0) {
                activity.mVideoViewLayout.onRoomEnter();
                activity.updateCloudMixtureParams();
                Plug.setReturn(2, user_tab_call_time.getText().toString(), null);
            }

        }

        @Override
        public void onExitRoom(int reason) {
            TRTCMainActivity_OneByOneVideo activity = mContext.get();
            if (activity != null) {
                // isretclose makes the finish open no floating window.
                isretclose = true;
                activity.finish();
            }
        }

        @Override
        public void onUserVideoAvailable(final String userId, boolean available) {
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            TRTCMainActivity_OneByOneVideo activity = mContext.get();
            if (activity != null) {
                // Refreshes the toolbar of the user whose first frame arrived.
                activity.mVideoViewLayout.freshToolbarLayoutOnMemberEnter(userId);
            }
        }

        @Override
        public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame trtcVideoFrame) {
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {

        }

        @Override
        public void onStatistics(TRTCStatistics statis) {
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extInfo) {
        }

        @Override
        public void onStartPublishCDNStream(int result, String errMsg) {
        }

        @Override
        public void onStopPublishCDNStream(int result, String errMsg) {
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {//监听辅流回调(true:开始分享)
            // Reports the remote screen-share change through Plug.setReturn with code 10 and a
            // payload with code 105 naming the user.
            JSONObject msgObj = new JSONObject();
            msgObj.put("code", 105);
            msgObj.put("msg", "对方" + (available ? "开启" : "关闭") + "了屏幕共享");
            msgObj.put("outUserid", userId);
            msgObj.put("available", available);
            Plug.setReturn(10, "", msgObj);
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] bytes) {
            // The bytes are decoded with the platform default charset and must form "mm:ss" for
            // setTimeShow.
            String str = new String(bytes);
            setTimeShow(str);
        }

        //屏幕分享回调
        @Override
        public void onScreenCaptureStarted() {
            Log.e("TRTCCloudListener", "==开始分享屏幕=");
            // Codes 101 to 104 mark start, pause, resume and stop; invokeAndKeepAlive keeps the
            // callback usable for the next event.
            JSCallback jsCallback = TRTCCloudClass.getCallback();
            if (jsCallback != null) {
                JSONObject msg = new JSONObject();
                msg.put("code", 101);
                msg.put("msg", "屏幕分享开启");
                jsCallback.invokeAndKeepAlive(msg);
            }
        }

        @Override
        public void onScreenCapturePaused() {
            Log.e("TRTCCloudListener", "==暂停分享屏幕=");
            JSCallback jsCallback = TRTCCloudClass.getCallback();
            if (jsCallback != null) {
                JSONObject msg = new JSONObject();
                msg.put("code", 102);
                msg.put("msg", "屏幕分享暂停");
                jsCallback.invokeAndKeepAlive(msg);
            }
        }

        @Override
        public void onScreenCaptureResumed() {
            Log.e("TRTCCloudListener", "==恢复分享屏幕=");
            JSCallback jsCallback = TRTCCloudClass.getCallback();
            if (jsCallback != null) {
                JSONObject msg = new JSONObject();
                msg.put("code", 103);
                msg.put("msg", "屏幕分享恢复");
                jsCallback.invokeAndKeepAlive(msg);

            }
        }

        @Override
        public void onScreenCaptureStopped(int reason) {
            Log.e("TRTCCloudListener", "==停止分享屏幕=");
            JSCallback jsCallback = TRTCCloudClass.getCallback();
            if (jsCallback != null) {
                JSONObject msg = new JSONObject();
                msg.put("code", 104);
                msg.put("msg", "屏幕分享停止");
                jsCallback.invokeAndKeepAlive(msg);
            }
        }
    }


    /**
     * Dispatches on the "state" extra, which must be present since equals is called on it. Remote
     * enter starts speech-quality capture and runs userJoin; remote leave runs userOut then
     * finishes; the other states update the timer, remote video, errors, the peer's background
     * flag, closing and toasts.
     */
    class UserStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgState = intent.getStringExtra("state");
            if (msgState.equals("onRemoteUserEnterRoom")) {//加入房间时A回调接口(通知用户加入通话类)
                String userId = intent.getStringExtra("userId");
                // Capture starts before userJoin builds the in-call views.
                trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);//开始采集并发布本地音频
                userJoin(userId);
            } else if (msgState.equals("onRemoteUserLeaveRoom")) {//退出房间时A回调接口(通知用户离开通话类)
                String userId = intent.getStringExtra("userId");
                userOut(userId);
                finish();
            } else if (msgState.equals("onRecvCustomCmdMsg")) {//接收自定义回调通知时A调用接口
                String msg = intent.getStringExtra("msg");
                setTimeShow(msg);
            } else if (msgState.equals("onUserVideoAvailable")) {//监听视频开关回调
                String userId = intent.getStringExtra("userId");
                boolean available = intent.getBooleanExtra("available", false);
                VideoAvailable(userId, available);
            } else if (msgState.equals("onError")) {//监听出现的错误
                int errCode = intent.getIntExtra("errCode", 0);
                String errMsg = intent.getStringExtra("errMsg");
                if (errCode == -100013) {
                    Toast.makeText(TRTCMainActivity_OneByOneVideo.this, "欠费导致服务暂停", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102005) {
                    Toast.makeText(TRTCMainActivity_OneByOneVideo.this, "房间不存在", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102003) {
                    Toast.makeText(TRTCMainActivity_OneByOneVideo.this, "签名错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TRTCMainActivity_OneByOneVideo.this, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
                }
                if (errCode == -3301) {
                    exitRoom();
                }
            } else if (msgState.equals("onBg")) {
                // Only "bg" sets the flag; any other message clears it, and a missing message
                // throws.
                iosbg = intent.getStringExtra("msg").equals("bg");
                Log.e(TAG, "===对方进入了后台通话===");
            } else if (msgState.equals("close")) {
                // Marked intentional so onPause opens no floating window.
                isretclose = true;
                finish();
            } else if (msgState.equals("tip")) {
                final String msg = intent.getStringExtra("msg");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TRTCMainActivity_OneByOneVideo.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Returns the MD5 of plainText as 32 lower-case hex characters; each byte is zero-padded, so
     * 0x0a gives "0a". Null or empty input and a missing MD5 provider give "". getBytes uses the
     * platform default charset.
     */
    protected String stringToMd5(String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            return "";
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(plainText.getBytes());
            byte[] bytes = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) temp = "0" + temp;
                sb.append(temp);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Clears both inputs each time the link dialog opens.
     */
    private void showLinkMicLayout() {
        FrameLayout layout = findViewById(R.id.layout_linkmic);
        layout.setVisibility(View.VISIBLE);
        etRoomId.setText("");
        etUserId.setText("");
    }

    ///隐藏联麦层
    private void hideLinkMicLayout() {
        FrameLayout layout = findViewById(R.id.layout_linkmic);
        layout.setVisibility(View.GONE);
    }

    /**
     * The cast requires trtc_linkmic_loading to be an AnimationDrawable.
     */
    private void startLinkMicLoading() {
        FrameLayout layout = findViewById(R.id.layout_linkmic_loading);
        layout.setVisibility(View.VISIBLE);

        ImageView ivLoading = findViewById(R.id.imageview_linkmic_loading);
        ivLoading.setImageResource(R.drawable.trtc_linkmic_loading);
        AnimationDrawable drawable = (AnimationDrawable) ivLoading.getDrawable();
        if (drawable != null) {
            drawable.start();
        }
    }

    private void stopLinkMicLoading() {
        FrameLayout layout = findViewById(R.id.layout_linkmic_loading);
        layout.setVisibility(View.GONE);

        ImageView ivLoading = findViewById(R.id.imageview_linkmic_loading);
        // Cast and null check mirror startLinkMicLoading.
        AnimationDrawable drawable = (AnimationDrawable) ivLoading.getDrawable();
        if (drawable != null) {
            drawable.stop();
        }
    }
    ///开始联麦--/*{"roomId":123, "userId":"someone"} */
    private void startLinkMic() {
        //初始化房间编号和用户标识
        String sRoomId = etRoomId.getText().toString();
        // Both inputs must be non-empty, each checked with its own toast.
        String sUserId = etUserId.getText().toString();

        //判断房间编号和用户标识是否为空
        if (sRoomId == null || sRoomId.isEmpty()) {
            Toast.makeText(getApplicationContext(), "请输入目标房间名", Toast.LENGTH_SHORT).show();
            return;
        }

        if (sUserId == null || sUserId.isEmpty()) {
            Toast.makeText(getApplicationContext(), "请输入目标用户ID", Toast.LENGTH_SHORT).show();
            return;
        }
        //跨房联麦的主播ID
        mUserIdBeingLink = sUserId;
        // The room id is inserted unquoted as raw text and the user id quoted, so "123" and
        // "alice" give {"roomId":123,"userId":"alice"}.
        String strLinkInfo = String.format("{\"roomId\":%s,\"userId\":\"%s\"}", sRoomId, sUserId);

        // 发起跨房连麦请求
        trtcCloud.ConnectOtherRoom(strLinkInfo);

        //隐藏联麦层
        hideLinkMicLayout();

        //联麦加载
        startLinkMicLoading();
    }

    ///停止联麦
    private void stopLinkMic() {
        // Ends the cross-room link that startLinkMic requested.
        trtcCloud.DisconnectOtherRoom();     //退出连麦
    }
    ///开启本地预览
    private void startLocalVideo(boolean bStartVideo) {
        ///开关闭本地视频回调UI
        if (!bEnableVideo) {
            // With bEnableVideo false the preview stops whatever bStartVideo says.
            trtcCloud.stopLocalPreview();
            return;
        }
        // The layout must already hold a view for the local id.
        TXCloudVideoView cloudVideoView = mVideoViewLayout.getCloudVideoViewByUseId(trtcParams.userId);
        cloudVideoView.setUserId(trtcParams.userId);
        cloudVideoView.setVisibility(View.VISIBLE);
        if (trtcCloud != null) {
            if (bStartVideo) {
                // After joining or on a relaunch the preview is stopped first, so it restarts on
                // the current view with the current camera.
                if (isjoin || isnew == false) {
                    trtcCloud.stopLocalPreview();
                }
                trtcCloud.startLocalPreview(frontCamera, cloudVideoView);   //开始采集本地视频
            } else {
                trtcCloud.stopLocalPreview();
            }
        }
    }
}
