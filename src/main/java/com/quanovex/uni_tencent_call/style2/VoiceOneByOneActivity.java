/*
 * Runs a voice or video call screen (callType 3 or 2) on the TRTC SDK, configured entirely by the
 * starting Intent's extras, which are copied into the userdata JSON object. onCreate wires the
 * views and binds VideoOrVoiceCallService. Once the service connects it hands over its shared
 * TRTCCloud, and initTrtcCloud installs the event listener and builds the first screen. That
 * screen is an answer prompt when isCall is true, or a waiting screen that enters the room at once
 * when it is false; answering goes through agree, which enters the room. Remote join and leave
 * events and custom command messages (0 user info, 1 timer sync, 2 close) keep userjoinMap
 * current, and updateUI and updateUserList turn it into the one-to-one or multi-user layout. A
 * Timer ticks a main-thread Handler once a second to run the call clock, while onPause and
 * onResume show or hide the service's floating window and replay video streams by comparing the
 * user count before and after.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.wang.avi.AVLoadingIndicatorView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.blurry.Blurry;

/**
 * Every control on the screen routes its clicks to onClick, and every TRTC event lands in the
 * listener built by initTrtcCloud. Nothing touches trtcCloud until the service connection delivers
 * it.
 */
public class VoiceOneByOneActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton hangUp_button;
    private ImageButton btn_endcall;
    private ImageButton startcall;
    private ImageButton cancel_button;
    private String userSig;
    private String roomId;
    private String mUserId;
    private String myName;
    private String myAvatar;

    private LinearLayout left_user_avatar_view;
    private RoundedImageView user_avatar_max_image;

    //界面View
    private LinearLayout calling_bottom_view;//底部按钮视图
    private RelativeLayout answering_toop_view;//顶部应答视图，

    /**
     * When true, this side starts on the answer prompt and receives the clock from the other side.
     * When false, it enters the room immediately, runs the authoritative clock and can close the
     * call for everyone.
     */
    private boolean isCall;//是否为被叫方
    private LinearLayout max_user_avatar_view;//单人通话时的大头像视图
    private LinearLayout cancel_view;
    private LinearLayout answer_toop_view;//顶部应答视图，

    private RelativeLayout videoView_relativeLayout;
    private TXCloudVideoView min_txCloudVideoView;
    private TXCloudVideoView txCloudVideoView;
    private ListView userList;
    private GridView video_gridviewList;
    private ImageButton floatBtu;
    private ImageView put_video_off;

    private TRTCCloud trtcCloud;
    private TRTCCloudListener trtcCloudListener;
    private int sdkappid;
    private int callType;//2视频 3语音

    private RoundedImageView user_avatar_answering;


    private UserViewAdapt userViewAdapt;
    private UserVideoViewAdapt userVideoViewAdapt;
    Handler handlerDelayed;

    /**
     * Holds every Intent extra, copied key by key in onCreate. All later configuration reads go
     * through it, so a missing key yields fastjson's defaults of 0, false or null.
     */
    private JSONObject userdata = new JSONObject();

    private Timer timer = null;
    private TimerTask task = null;

    //记录通话用户
    private Map<String, String> userjoinMap = new HashMap<>();
    /**
     * Both arrays are rebuilt in updateUserList from the non-empty values of userjoinMap, whose
     * keys are "u" plus a remote user id. Each value stays "" until that user's cmd 0 info arrives
     * and is then its JSON string. Entries are stored as JSON strings, so each volume update
     * parses, edits and re-serialises them.
     */
    JSONArray userInfoList = new JSONArray();
    JSONArray userVideoInfoList = new JSONArray();
    //呼叫时长
    private int startTimeNum = 0;

    /**
     * Passed as the front-camera flag to startLocalPreview and switchCamera, and flipped by the
     * right-hand button during video calls.
     */
    private boolean isCamera = true;
    /**
     * Toggled by the video-off button. It drives muteLocalVideo and the placeholder image shown
     * over the local window.
     */
    private boolean isMuteLocalVideo = false;
    private TextView left_tip_text;
    private TextView rigth_tip_text;

    private VideoOrVoiceCallService callService;

    private TextView line_num_text;
    private AVLoadingIndicatorView loadingIndicatorView;
    /**
     * Identify the remote user shown in the small or main slot. They are handed to the floating
     * window in showFloatingView and used by onResume to replay that user's stream.
     */
    private String minUserId = "";
    private String minUserName = "";
    private String minAvatar = "";

    private PermissionStatus permissionStatus;

    private ImageView user_avatar_blur;
    private ImageView video_bg_image;
    private ImageView left_icon_btu;
    private ImageView right_icon_btu;

    /**
     * Snapshot of userjoinMap's size taken in onPause. onResume compares it with the current size
     * to choose how streams are restarted.
     */
    private int minUserCount;

    /**
     * The activity gets its TRTCCloud from the bound service rather than creating one. Until
     * onServiceConnected runs, trtcCloud and callService are null, which is why the lifecycle
     * methods test them before use.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            VideoOrVoiceCallService.CallServiceBind binder = (VideoOrVoiceCallService.CallServiceBind) service;
            callService = binder.getService();
            trtcCloud = binder.getTrtcCloud();
            // Installing the listener and building the call UI must wait for the binder, because
            // both need trtcCloud.
            initTrtcCloud();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_one_by_one);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the layout draw under a transparent status bar on API 21 and above.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        }

        // The tag_max_view_one tag records whether each video window is currently "max" (full
        // screen) or "min" (the small overlay). switchSizeScreen, onClick and the remote-user
        // callbacks read and flip these tags, so the two tags must always hold opposite values.
        min_txCloudVideoView = findViewById(R.id.min_video_win);
        min_txCloudVideoView.setOnClickListener(this);
        min_txCloudVideoView.setTag(R.id.tag_max_view_one,"min");
        txCloudVideoView =  findViewById(R.id.max_video_win);
        txCloudVideoView.setOnClickListener(this);
        txCloudVideoView.setTag(R.id.tag_max_view_one,"max");

        put_video_off =  findViewById(R.id.put_video_off);
        put_video_off.setOnClickListener(this);
        floatBtu =  findViewById(R.id.floatBtu);
        floatBtu.setOnClickListener(this);
        userList = findViewById(R.id.userList);

        video_bg_image = findViewById(R.id.video_bg_image);
        user_avatar_blur = findViewById(R.id.user_avatar_blur);

        // This requires the activity to be started with extras. Every key is copied into userdata
        // so later code can use typed JSON getters.
        Bundle bundle = getIntent().getExtras();
        for (String key : bundle.keySet()) {
            Object object = bundle.get(key);
            userdata.put(key, object);
        }


        permissionStatus = new PermissionStatus();
        // getIntValue gives 0 when a key is missing, so a callType other than 2 or 3 builds
        // neither UI.
        sdkappid = userdata.getIntValue("sdkAppId");
        callType = userdata.getIntValue("callType");

        max_user_avatar_view = findViewById(R.id.max_user_avatar_view);

        left_user_avatar_view = findViewById(R.id.left_user_avatar_view);
        videoView_relativeLayout = findViewById(R.id.videoView_relativeLayout);


        hangUp_button = findViewById(R.id.hangUp_button);
        hangUp_button.setOnClickListener(this);
        btn_endcall = findViewById(R.id.btn_endcall);
        btn_endcall.setOnClickListener(this);
        startcall = findViewById(R.id.startcall);
        startcall.setOnClickListener(this);
        cancel_button = findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(this);
        left_icon_btu = findViewById(R.id.left_icon_btu);
        left_icon_btu.setOnClickListener(this);
        left_icon_btu.setTag(0);

        right_icon_btu =  findViewById(R.id.right_icon_btu);
        right_icon_btu.setOnClickListener(this);
        right_icon_btu.setTag(0);

        line_num_text = findViewById(R.id.line_num_text);

        answering_toop_view = findViewById(R.id.answering_toop_view);
        answer_toop_view = findViewById(R.id.answer_toop_view);

        user_avatar_answering = findViewById(R.id.user_avatar_answering);

        calling_bottom_view = findViewById(R.id.calling_bottom_view);

        user_avatar_max_image = findViewById(R.id.user_avatar_max_image);
        cancel_view = findViewById(R.id.cancel_view);
        left_tip_text = findViewById(R.id.left_tip_text);
        rigth_tip_text = findViewById(R.id.rigth_tip_text);


        video_gridviewList = findViewById(R.id.video_gridviewList);

        // Each of userId, userSig and roomId accepts a camel-case key with an all-lowercase
        // fallback, and the camel-case key is used whenever it is present.
        mUserId = userdata.getString("userId") == null ? userdata.getString("userid") : userdata.getString("userId");
        userSig = userdata.getString("userSig") == null ? userdata.getString("usersig") : userdata.getString("userSig");
        roomId = userdata.getString("roomId") == null ? userdata.getString("roomid") : userdata.getString("roomId");
        myName = userdata.getString("myname");
        myAvatar = userdata.getString("myavatar");
        isCall = userdata.getBooleanValue("isCall");
        // A positive endTime seeds the counter as a countdown in seconds; when endTime is 0 the
        // counter starts at 0 and counts up in setTime.
        startTimeNum = userdata.getIntValue("endTime");

        // The voice user list starts empty and is filled by updateUserList once two or more remote
        // users are present.
        userViewAdapt = new UserViewAdapt(this, new JSONArray());
        userList.setAdapter(userViewAdapt);

        //创建适配器
        userVideoViewAdapt = new UserVideoViewAdapt(this, userVideoInfoList);
        // This adapter is given userVideoInfoList at construction; updateUserList later replaces
        // its data with a rearranged grid.
        video_gridviewList.setAdapter(userVideoViewAdapt);

        // The large window starts out showing the local user. tag_max_view_two holds the name
        // label for whoever occupies the large window, and grid clicks swap it with a cell's
        // label.
        txCloudVideoView.setUserId(mUserId);
        txCloudVideoView.setTag(R.id.tag_max_view_two, "您自已");

        Intent bindIntent = new Intent(this, VideoOrVoiceCallService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback then continues
        // setup in initTrtcCloud.
        bindService(bindIntent, connection, BIND_AUTO_CREATE);

        // The ring vibration and sound started here are stopped when a remote user enters, when
        // the answer button is pressed, or in onDestroy.
        if (userdata.getBooleanValue("enableVibrator")) {
            permissionStatus.startVibrator(this);
        }
        if (userdata.getBooleanValue("enableAudio")) {
            permissionStatus.start(userdata.getString("AudioPath"));
        }
    }


    /**
     * Builds the TRTC listener, attaches it and the cloud to the video adapter, and lays out the
     * initial voice or video screen. It auto-answers when fromTo is 1 and installs the grid click
     * handler that swaps streams with the large window. It runs once per service connection.
     */
    private void initTrtcCloud() {
        //设置TRTC事件监听器
        trtcCloudListener = new TRTCCloudListener() {

            /**
             * 进入房间的事件回调
             *
             * @param result > 0 时表示进房成功
             */
            @Override
            public void onEnterRoom(long result) {
                // A positive result means entry succeeded, and only then is local audio capture
                // started.
                if (result > 0) {
                    Log.e("TRTCCloud010", "进入房间成功===result=====" + result);
                    trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
                }
            }

            /**
             * 离开房间的事件回调
             */
            @Override
            public void onExitRoom(int reason) {
                Log.e("TRTCCloud010", "退出房间成功===result=====" + reason);
            }

            /**
             * 有用户加入当前房间
             *
             * @param userId 远端用户 ID
             */
            @Override
            public void onRemoteUserEnterRoom(String userId) {
                super.onRemoteUserEnterRoom(userId);
                Log.e("TRTCCloud010", "有用户进来===userId=====" + userId);
                // Only the first enter event for a user announces this side's info to the room. A
                // repeated event for an already-known user sends nothing.
                if (!userjoinMap.containsKey("u" + userId)) {
                    userjoinMap.put("u" + userId, "");

                    // The info format is "userid|name|avatar|flag", where the flag is 1 when this
                    // side has isCall set and 0 otherwise; updateUserList uses the flag to pick
                    // the main user. Example: "42|Ann|a.png|1".
                    String initStr = mUserId + "|" + myName + "|" + myAvatar + "|" + 0;
                    String callStr = mUserId + "|" + myName + "|" + myAvatar + "|" + 1;
                    String data = isCall ? callStr : initStr;
                    sendUserInfo(data.getBytes());
                }

                // Only the side that placed the call starts the clock here. startTime ignores
                // repeated calls while a timer exists, so each later join does not restart it.
                if (!isCall) {
                    //告诉对方通话开始时间
                    startTime();
                }
                // In a video call, the first remote user is played in the small window, which is
                // then swapped to full screen so the local preview becomes the overlay.
                if (callType == 2 && userjoinMap.size() == 1) {
                    //播放远端的
                    min_txCloudVideoView.setVisibility(View.VISIBLE);
                    min_txCloudVideoView.setUserId(userId);
                    trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
                    switchSizeScreen();

                    toAnswer();
                } else if (userjoinMap.size() > 1) {
                    //多人时，如果min_txCloudVideoView中的播放用户存在，则清空
                    if (!TextUtils.isEmpty(min_txCloudVideoView.getUserId())) {
                        // When a second remote user arrives, the one-to-one remote view is
                        // stopped. If that window was full screen, the local window is restored to
                        // full screen first, and then the small window is emptied and hidden so
                        // the grid can take over.
                        trtcCloud.stopRemoteView(min_txCloudVideoView.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);

                        if (min_txCloudVideoView.getTag(R.id.tag_max_view_one).equals("max")) {
                            switchSizeScreen();
                        }
                        min_txCloudVideoView.setUserId("");
                        min_txCloudVideoView.setVisibility(View.GONE);
                    }
                }

                //如果对方加入，则，取消震动
                permissionStatus.cancelVibrator();
                // Stops the ringtone along with the vibration, since someone has now joined.
                permissionStatus.stop();

                // The user list itself is not rebuilt here; it refreshes when the new user's cmd 0
                // info message arrives.
                updateUI();
            }

            /**
             * 有用户离开当前房间
             *
             * @param userId 远端用户 ID
             */
            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                super.onRemoteUserLeaveRoom(userId, reason);
                Log.e("TRTCCloud010", "有用户离开===userId=====" + userId);
                // Map keys carry a "u" prefix, so the same prefix is added before lookup and
                // removal.
                if (userjoinMap.containsKey("u" + userId)) {
                    userjoinMap.remove("u" + userId);
                }

                // When a video call drops back to one remote user, the remaining key minus its "u"
                // prefix gives that user's id. Their stream is replayed in the small window, which
                // is then made full screen if it was the overlay. Example: key "u42" yields user
                // "42".
                if (callType == 2 && userjoinMap.size() == 1) {
                    //恢复到只剩1人时，播放剩下那个人的画面
                    String firstKey = userjoinMap.keySet().iterator().next();
                    Log.e("TRTCCloud010", "有用户离开===恢复到1人时=====" + firstKey.substring(1));
                    min_txCloudVideoView.setVisibility(View.VISIBLE);
                    min_txCloudVideoView.setUserId(firstKey.substring(1));
                    trtcCloud.stopRemoteView(firstKey.substring(1), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    trtcCloud.startRemoteView(firstKey.substring(1), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);

                    if (min_txCloudVideoView.getTag(R.id.tag_max_view_one).equals("min")) {
                        switchSizeScreen();
                    }
                }

                // updateUserList finishes the activity when no remote users are left.
                updateUI();
                updateUserList();
            }

            /**
             * 接收自定义消息
             *
             * @param userId 远端用户 ID
             * @param cmdID  消息 ID
             * @param seq    消息 Seq
             * @param msg    消息内容
             */
            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] msg) {
                super.onRecvCustomCmdMsg(userId, cmdID, seq, msg);
                // Messages are decoded with the platform default charset, the same one getBytes
                // uses on the sending side.
                String content = new String(msg);
                //接收对方信息，显示对方的信息
                if (cmdID == 0) {
                    // indexOf > 0 requires a separator after at least one character. Messages that
                    // split into fewer than four fields are dropped, and extra fields are ignored.
                    if (content.indexOf("|") > 0) {
                        String[] uData = content.split("\\|");
                        if (uData.length < 4) {
                            return;
                        }
                        JSONObject userobj = new JSONObject();
                        userobj.put("userid", uData[0]);
                        userobj.put("name", uData[1]);
                        userobj.put("avatar", uData[2]);
                        userobj.put("iscall", uData[3]);
                        // The user's placeholder "" is replaced with the JSON record. If the enter
                        // event has not arrived yet, this adds the key, so the info message alone
                        // also counts the user in userjoinMap.
                        userjoinMap.put("u" + uData[0], userobj.toJSONString());
                        updateUserList();
                    }
                } else if (cmdID == 1) {
                    //通话计时同步
                    int time;
                    try {
                        // A payload that is not an integer after trimming is ignored, so the clock
                        // stays as it was.
                        time = Integer.parseInt(content.trim());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // The synced time is accepted only when it is not behind the local counter. A
                    // late or out-of-order packet therefore never rolls the displayed clock
                    // backwards. Example: local 42 and received 40 is ignored; received 45 sets
                    // the counter to 45. With a countdown the caller sends elapsed seconds, which
                    // become the remaining count endTime-elapsed, and later means smaller.
                    int endTime = userdata.getIntValue("endTime");
                    if (endTime > 0 ? endTime - time <= startTimeNum : time >= startTimeNum) {
                        startTimeNum = endTime > 0 ? endTime - time : time;
                        // The first accepted sync starts this side's own one-second timer, which
                        // then keeps ticking locally between syncs. Later calls leave the existing
                        // timer alone.
                        startTime();
                    }
                } else if (cmdID == 2) {
                    //收到关闭消息，则，直接关闭
                    finish();
                }
            }

            /**
             * 房间内所有用户的音量大小回调，通过 enableAudioVolumeEvaluation 开启。
             */
            @Override
            public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
                // These volume reports arrive every 300 ms because
                // enableAudioVolumeEvaluation(300) is set in VoiceCall and VideoCall.
                super.onUserVoiceVolume(userVolumes, totalVolume);
                if (userVolumes.size() > 0) {
                    // Volume meters exist only in the multi-user layouts, so updates are applied
                    // only while the voice list or the video grid is visible.
                    if (callType == 3 && userList.getVisibility() == View.VISIBLE) {
                        for (int v = 0; v < userVolumes.size(); v++) {
                            //获取当前的用户与 音量
                            TRTCCloudDef.TRTCVolumeInfo volumeInfo = userVolumes.get(v);
                            int vol = volumeInfo.volume;
                            String userId = volumeInfo.userId;

                            // Every entry whose userid matches gets the new "vol" value. The
                            // record is parsed, edited and stored back as a string because the
                            // array holds JSON strings.
                            for (int i = 0; i < userInfoList.size(); i++) {
                                JSONObject jo = JSONObject.parseObject(userInfoList.getString(i));
                                String uId = jo.getString("userid");
                                if (uId.equals(userId)) {
                                    jo.put("vol", vol);
                                    userInfoList.set(i, jo.toJSONString());
                                }
                            }

                        }

                        // Only rows currently laid out by the ListView are visited. Each row's
                        // first child is a LinearLayout whose third child is the level meter
                        // tagged with its user id.
                        for (int i = 0; i < userList.getChildCount(); i++) {
                            //这是整体布局
                            LinearLayout linearLayout = (LinearLayout) userList.getChildAt(i);
                            //这是mainview容器
                            LinearLayout mainLayout = (LinearLayout) linearLayout.getChildAt(0);

                            if (mainLayout.getChildAt(2) instanceof SoundLevelView) {
                                SoundLevelView soundLevelView = (SoundLevelView) mainLayout.getChildAt(2);

                                for (int n = 0; n < userInfoList.size(); n++) {
                                    JSONObject user = JSONObject.parseObject(userInfoList.getString(n));
                                    String cuId = user.getString("userid");

                                    if (soundLevelView.getUserId().equals(cuId)) {
                                        // Example: volume 73 sets level 7, and volume 9 sets level
                                        // 0.
                                        int volume = user.getIntValue("vol");
                                        //音量按10等分显示
                                        soundLevelView.setVol(volume / 10);
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (callType == 2 && video_gridviewList.getVisibility() == View.VISIBLE) {
                        for (int v = 0; v < userVolumes.size(); v++) {
                            //获取当前的用户与 音量
                            TRTCCloudDef.TRTCVolumeInfo volumeInfo = userVolumes.get(v);
                            int vol = volumeInfo.volume;
                            String userId = volumeInfo.userId;

                            for (int i = 0; i < userVideoInfoList.size(); i++) {
                                JSONObject jo = JSONObject.parseObject(userVideoInfoList.getString(i));
                                String uId = jo.getString("userid");
                                if (uId.equals(userId)) {
                                    jo.put("vol", vol);
                                    userVideoInfoList.set(i, jo.toJSONString());
                                }
                            }

                        }

                        // Padding cells built from "{}" may lack the name and meter group, so a
                        // cell is only used when it has more than two children and its third child
                        // is a LinearLayout. In that group, child 0 is the name and child 1 the
                        // meter.
                        for (int i = 0; i < video_gridviewList.getCount(); i++) {
                            if (video_gridviewList.getChildAt(i) instanceof RelativeLayout) {
                                //这是整体布局
                                RelativeLayout cellLayout = (RelativeLayout) video_gridviewList.getChildAt(i);
                                if (cellLayout.getChildCount() > 2) {
                                    if (cellLayout.getChildAt(2) instanceof LinearLayout) {
                                        LinearLayout mainLayout = (LinearLayout) cellLayout.getChildAt(2);

                                        SoundLevelView soundLevelView = (SoundLevelView) mainLayout.getChildAt(1);
                                        String uId = soundLevelView.getUserId();

                                        for (int n = 0; n < userVideoInfoList.size(); n++) {
                                            JSONObject user = JSONObject.parseObject(userVideoInfoList.getString(n));
                                            String cuId = user.getString("userid");

                                            if (cuId.equals(uId)) {
                                                //设置音量血条
                                                int volume = user.getIntValue("vol");
                                                soundLevelView.setVol(volume / 10);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                super.onUserVideoAvailable(userId, available);

                // In the one-to-one video layout, the third child of the small window's parent is
                // the placeholder. It is hidden while this user's video is available and shown
                // when it is not.
                if (userjoinMap.size() == 1 && min_txCloudVideoView.getUserId().equals(userId)) {
                    RelativeLayout rl = (RelativeLayout) min_txCloudVideoView.getParent();
                    if (available) {
                        rl.getChildAt(2).setVisibility(View.GONE);
                    } else {
                        rl.getChildAt(2).setVisibility(View.VISIBLE);
                    }
                }

                // In grid cells, child 1 is the no-video cover and child 2 is the name and meter
                // group. The meter's user id tells which cell belongs to userId.
                for (int i = 0; i < video_gridviewList.getCount(); i++) {
                    if (video_gridviewList.getChildAt(i) instanceof RelativeLayout) {
                        //这是整体布局
                        RelativeLayout cellLayout = (RelativeLayout) video_gridviewList.getChildAt(i);

                        if (cellLayout.getChildAt(2) instanceof LinearLayout) {
                            LinearLayout mainLayout = (LinearLayout) cellLayout.getChildAt(2);

                            SoundLevelView soundLevelView = (SoundLevelView) mainLayout.getChildAt(1);
                            String uId = soundLevelView.getUserId();

                            for (int n = 0; n < userVideoInfoList.size(); n++) {
                                if (userId.equals(uId)) {
                                    if (available) {
                                        cellLayout.getChildAt(1).setVisibility(View.GONE);
                                    } else {
                                        cellLayout.getChildAt(1).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }

                }
            }

            @Override
            public void onUserAudioAvailable(String userId, boolean available) {
                super.onUserAudioAvailable(userId, available);
                // INVISIBLE rather than GONE hides a muted user's meter while keeping its space,
                // so the row layout does not shift.
                if (callType == 3 && userList.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < userList.getCount(); i++) {
                        //这是整体布局
                        LinearLayout linearLayout = (LinearLayout) userList.getChildAt(i);
                        //这是mainview容器
                        LinearLayout mainLayout = (LinearLayout) linearLayout.getChildAt(0);

                        if (mainLayout.getChildAt(2) instanceof SoundLevelView) {
                            SoundLevelView soundLevelView = (SoundLevelView) mainLayout.getChildAt(2);

                            if (userId.equals(soundLevelView.getUserId())) {
                                if (available) {
                                    //显示
                                    soundLevelView.setVisibility(View.VISIBLE);
                                } else {
                                    //隐藏
                                    soundLevelView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                } else if (callType == 2 && video_gridviewList.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < video_gridviewList.getCount(); i++) {
                        if (video_gridviewList.getChildAt(i) instanceof RelativeLayout) {
                            //这是整体布局
                            RelativeLayout cellLayout = (RelativeLayout) video_gridviewList.getChildAt(i);


                            if (cellLayout.getChildAt(2) instanceof LinearLayout) {
                                LinearLayout mainLayout = (LinearLayout) cellLayout.getChildAt(2);

                                SoundLevelView soundLevelView = (SoundLevelView) mainLayout.getChildAt(1);

                                if (userId.equals(soundLevelView.getUserId())) {
                                    if (available) {
                                        //显示
                                        soundLevelView.setVisibility(View.VISIBLE);
                                    } else {
                                        //隐藏
                                        soundLevelView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }

                    }
                }

            }
        };


        // The listener is attached before the UI initialisation below, because that initialisation
        // may call enterRoom and the resulting callbacks must reach it.
        trtcCloud.setListener(trtcCloudListener);

        userVideoViewAdapt.setTrtcCloud(trtcCloud);

        //初始化UI状态
        if (callType == 3) {
            initVoiceUI();
        } else if (callType == 2) {
            initVideoUI();
        }

        // When fromTo is 1, the call is answered straight away without waiting for the answer
        // button.
        int fromTo = userdata.getIntValue("fromTo");
        if (fromTo == 1) {
            agree();
        }

        // A grid tap swaps the tapped cell with the large window. If the large window shows the
        // local user, the local preview moves into the cell and the cell's remote stream moves to
        // the large window. If the cell is the local user, the move is reversed. If neither is
        // local, the two remote streams trade places.
        userVideoViewAdapt.addOnViewItemClick(new UserVideoViewAdapt.OnViewItemClick() {
            @Override
            public void onClick(View itemView) {

                // The cell layout is: child 0 the video view, and child 2 a group holding the name
                // (child 0) and the level meter (child 1).
                RelativeLayout relative = (RelativeLayout) itemView;
                TXCloudVideoView txcloudVideo = (TXCloudVideoView) relative.getChildAt(0);
                LinearLayout mainLayout = (LinearLayout) relative.getChildAt(2);
                SoundLevelView soundLevelView = (SoundLevelView) mainLayout.getChildAt(1);
                TextView nameTV = (TextView) mainLayout.getChildAt(0);
                String uId = txcloudVideo.getUserId();

                String cId = txCloudVideoView.getUserId();
                // The large window's user and name are captured before any swap, because the
                // setters below overwrite them.
                String nameTvStr = txCloudVideoView.getTag(R.id.tag_max_view_two).toString();

                if (txCloudVideoView.getUserId().equals(mUserId)) {
                    //停止本地浏览
                    trtcCloud.stopLocalPreview();
                    //播放本地
                    trtcCloud.startLocalPreview(isCamera, txcloudVideo);

                    trtcCloud.stopRemoteView(txcloudVideo.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    //播放远端
                    trtcCloud.startRemoteView(txcloudVideo.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
                } else if (uId.equals(mUserId)) {
                    //停止本地浏览
                    trtcCloud.stopLocalPreview();
                    //播放本地
                    trtcCloud.startLocalPreview(isCamera, txCloudVideoView);

                    trtcCloud.stopRemoteView(cId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    //播放远端
                    trtcCloud.startRemoteView(cId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txcloudVideo);

                } else if (!uId.equals(mUserId) && !cId.equals(mUserId)) {
                    //停止远端浏览
                    trtcCloud.stopRemoteView(uId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    //播放远端
                    trtcCloud.startRemoteView(uId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);

                    trtcCloud.stopRemoteView(cId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    //播放远端
                    trtcCloud.startRemoteView(cId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txcloudVideo);
                }
                //交换用户与名称
                txCloudVideoView.setUserId(uId);
                // The large window's label is kept in tag_max_view_two, since it has no name view
                // of its own.
                txCloudVideoView.setTag(R.id.tag_max_view_two, nameTV.getText());
                txcloudVideo.setUserId(cId);

                // The meter is retagged so later volume and audio-availability updates for the
                // user now in the cell find it.
                soundLevelView.setUserId(cId);
                nameTV.setText(nameTvStr);

            }
        });
    }

    /**
     * For the callee, shows the local camera preview under the answer prompt; the room is entered
     * later by agree. For the caller, shows the callee's avatar, name and waiting text over the
     * preview and enters the room immediately through VideoCall.
     */
    private void initVideoUI() {
        //视频类
        if (isCall) {
            txCloudVideoView.setVisibility(View.VISIBLE);
            // setVideoRotation accepts 90, 180 or 270; any other value, including a missing key,
            // uses 0.
            int rotation = userdata.getIntValue("setVideoRotation");
            switch (rotation) {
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
            txCloudVideoView.setVisibility(View.VISIBLE);
            //播放本地的图像
            trtcCloud.startLocalPreview(true, txCloudVideoView);
            toAnswer();
        } else {
            //主动呼叫时，加载对方头像
            Glide.with(this).load(userdata.getString("avatar")).error(R.drawable.avater).into(user_avatar_max_image);
            max_user_avatar_view.setVisibility(View.VISIBLE);
            cancel_view.setVisibility(View.VISIBLE);

            //名称
            View nameView = max_user_avatar_view.getChildAt(1);
            // The large avatar view's children are positional: 1 is the name, 2 the clock and 5
            // the waiting text. The instanceof checks skip a position that does not hold a
            // TextView.
            if (nameView instanceof TextView) {
                ((TextView) nameView).setText(userdata.getString("username"));
            }
            //时间
            View timeView = max_user_avatar_view.getChildAt(2);
            if (timeView instanceof TextView) {
                timeView.setVisibility(View.GONE);
            }

            //等待提示
            View callWaitText_mid = max_user_avatar_view.getChildAt(5);
            if (callWaitText_mid instanceof TextView) {
                TextView waitView = (TextView) callWaitText_mid;
                waitView.setVisibility(View.VISIBLE);
                waitView.setText(userdata.getString("wait"));
            }


            int rotation = userdata.getIntValue("setVideoRotation");
            switch (rotation) {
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
            txCloudVideoView.setVisibility(View.VISIBLE);
            //播放本地的图像
            trtcCloud.startLocalPreview(true, txCloudVideoView);
            // The caller enters the room now; the callee waits for agree.
            VideoCall();
        }
    }

    /**
     * The callee only sees the answer prompt. The caller sees the blurred avatar, the name and the
     * waiting text, and enters the audio room right away.
     */
    private void initVoiceUI() {
        //语音类
        if (isCall) {
            toAnswer();
        } else {
            setBlurryBg(userdata.getString("avatar"), user_avatar_max_image);
            max_user_avatar_view.setVisibility(View.VISIBLE);
            cancel_view.setVisibility(View.VISIBLE);

            //名称
            View nameView = max_user_avatar_view.getChildAt(1);
            if (nameView instanceof TextView) {
                ((TextView) nameView).setText(userdata.getString("username"));
            }
            //时间
            View timeView = max_user_avatar_view.getChildAt(2);
            if (timeView instanceof TextView) {
                timeView.setVisibility(View.GONE);
            }

            //等待提示
            View callWaitText_mid = max_user_avatar_view.getChildAt(5);
            if (callWaitText_mid instanceof TextView) {
                TextView waitView = (TextView) callWaitText_mid;
                waitView.setVisibility(View.VISIBLE);
                waitView.setText(userdata.getString("wait"));
            }
            VoiceCall();
        }
    }

    //显示接听界面
    private void toAnswer() {
        // Fills the answer prompt from userdata: the name in several places, the prompt text, the
        // waiting text in the time slot, the button labels and the blurred avatar.
        answering_toop_view.setVisibility(View.VISIBLE);
        answer_toop_view.setVisibility(View.VISIBLE);


        // Child 2 of the top answering view groups the name (child 0) and a time line (child 1),
        // which shows the waiting text until the call connects.
        LinearLayout call_center_time_view = (LinearLayout) answering_toop_view.getChildAt(2);
        TextView call_center_time_tv = (TextView) call_center_time_view.getChildAt(1);
        TextView user_name_text_answering = (TextView) call_center_time_view.getChildAt(0);

        user_name_text_answering.setText(userdata.getString("username"));
        TextView leftNameView = (TextView) left_user_avatar_view.getChildAt(1);
        leftNameView.setText(userdata.getString("username"));

        TextView leftPromptView = (TextView) left_user_avatar_view.getChildAt(4);
        leftPromptView.setText(userdata.getString("prompt"));

        call_center_time_tv.setText(userdata.getString("wait"));

        //名称
        View nameView_max = max_user_avatar_view.getChildAt(1);
        if (nameView_max instanceof TextView) {
            ((TextView) nameView_max).setText(userdata.getString("username"));
        }
        //时间
        View timeView = max_user_avatar_view.getChildAt(2);
        if (timeView instanceof TextView) {
            timeView.setVisibility(View.GONE);
        }

        // btuText is a JSON string whose leftButtonText and rightButtonText have the form
        // "label|tip". The label goes on the answer buttons here, and setBottomTip shows the tip
        // part. If parsing yields null, the button labels are left unchanged.
        String btnJson = userdata.getString("btuText");
        JSONObject btnObj = JSONObject.parseObject(btnJson);

        if (btnObj != null) {
            LinearLayout buttonTextViews = (LinearLayout) answer_toop_view.getChildAt(0);

            LinearLayout buttonTextView_1 = (LinearLayout) buttonTextViews.getChildAt(0);
            LinearLayout buttonTextView_2 = (LinearLayout) buttonTextViews.getChildAt(1);
            TextView textView_1 = (TextView) buttonTextView_1.getChildAt(1);
            TextView textView_2 = (TextView) buttonTextView_2.getChildAt(1);

            String str = btnObj.getString("leftButtonText");

            if (!TextUtils.isEmpty(str)) {
                // Example: "Answer|Tap to pick up" shows "Answer". A value whose first character
                // is the separator, or that has none, leaves the layout's default text.
                if (str.indexOf("|") > 0) {
                    String[] resultStr = str.split("\\|");
                    textView_1.setText(resultStr[0]);
                }
            }

            String str_2 = btnObj.getString("rightButtonText");
            if (!TextUtils.isEmpty(str_2)) {
                if (str_2.indexOf("|") > 0) {
                    String[] resultStr_2 = str_2.split("\\|");
                    textView_2.setText(resultStr_2[0]);
                }
            }

        }

        // The answering avatar shows the unblurred image, while the blur is drawn separately into
        // user_avatar_blur by setBlurryBg.
        setBlurryBg(userdata.getString("avatar"), user_avatar_answering);
    }

    /**
     * Loads the avatar into imageView. A pass-through Glide transformation hands the decoded
     * bitmap to Blurry, which asynchronously renders a blurred copy (radius 20, sampling 2) into
     * user_avatar_blur, whatever imageView is. The transformation returns the bitmap unchanged, so
     * imageView shows the sharp avatar.
     */
    private void setBlurryBg(String avater, ImageView imageView) {

        Glide.with(VoiceOneByOneActivity.this).load(avater).error(R.drawable.avater).
                apply(new RequestOptions().transform(new BitmapTransformation() {
                    @Override
                    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
                        Blurry.with(VoiceOneByOneActivity.this).radius(20).async().sampling(2).from(toTransform).into(user_avatar_blur);
                        return toTransform;
                    }

                    @Override
                    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

                    }
                })).into(imageView);

    }

    /**
     * Rebuilds the displayed user data from userjoinMap. For voice calls, two or more users fill
     * the list and the left-hand main user, one user fills the large avatar view, and none
     * finishes the activity. For video calls, it picks the main user, lays out the grid for two or
     * more users, and finishes the activity when none remain.
     */
    private void updateUserList() {
        // Remote callbacks can still arrive while the activity is finishing, so the method returns
        // early to avoid touching views or calling finish again.
        if (isFinishing()) {
            return;
        }

        if (callType == 3) {
            //将已加入用户的信息放到列表中
            userInfoList.clear();
            Set<Map.Entry<String, String>> entrysjoin = userjoinMap.entrySet();
            for (Map.Entry<String, String> entry : entrysjoin) {
                String datas = entry.getValue();
                // Users whose info has not arrived stay out of the list but still count in
                // userjoinMap.size(). Example: {u1: record, u2: ""} gives a list of one while the
                // count says two.
                if (!TextUtils.isEmpty(datas)) {
                    userInfoList.add(datas);
                }
            }

            Log.e("TRTCCloud010", "=userjoinMap=音频==vv==" + userjoinMap.toString());
            if (userjoinMap.size() > 0) {
                // Any remaining user clears the service's loading state, passing the current clock
                // and endTime so its floating display can keep time.
                callService.hideLoading("", startTimeNum, userdata.getIntValue("endTime"), userdata.getString("username"));

                if (userjoinMap.size() >= 2) {

                    String text = String.format("在线%d人", userjoinMap.size());
                    line_num_text.setText(text);

                    userList.setVisibility(View.VISIBLE);
                    RoundedImageView mainImageView = (RoundedImageView) left_user_avatar_view.getChildAt(0);
                    TextView mainNameView = (TextView) left_user_avatar_view.getChildAt(1);
                    for (int u = 0; u < userInfoList.size(); u++) {
                        JSONObject user = JSONObject.parseObject(userInfoList.getString(u));

                        if (user != null) {
                            int iscall = user.getIntValue("iscall");
                            // The callee promotes the entry flagged 0 (the caller) to the main
                            // slot, and the caller promotes the first entry flagged 1. The
                            // promoted entry is removed so the list shows only the others, and its
                            // avatar is kept in minAvatar for the floating window.
                            if (iscall == 0 && isCall) {
                                //设置主屏用户
                                mainNameView.setText(user.getString("name"));
                                minAvatar = user.getString("avatar");
                                setBlurryBg(user.getString("avatar"), mainImageView);
                                userInfoList.remove(u);
                                break;
                            } else if (iscall == 1 && !isCall) {
                                mainNameView.setText(user.getString("name"));
                                minAvatar = user.getString("avatar");
                                setBlurryBg(user.getString("avatar"), mainImageView);
                                userInfoList.remove(u);
                                break;
                            }
                        }
                    }

                    userViewAdapt.setData(userInfoList);

                    //刷新数据适配器
                    userViewAdapt.notifyDataSetChanged();

                } else {
                    userList.setVisibility(View.GONE);

                    // With one user, the first and only record, if its info has arrived, fills the
                    // large avatar view. The empty check avoids reading from an empty array.
                    JSONObject user = userInfoList.isEmpty() ? null : JSONObject.parseObject(userInfoList.getString(0));
                    if (user != null) {
                        TextView nameView =  ((TextView) max_user_avatar_view.getChildAt(1));
                        nameView.setText(user.getString("name"));
                        minAvatar = user.getString("avatar");
                        //设置主屏用户
                        setBlurryBg(user.getString("avatar"), user_avatar_max_image);
                    }
                }
            } else {
                Log.e("TRTCCloud010", "==如果房间人数为0，则关闭通话==");
                finish();
            }
        } else if (callType == 2) {
            //将已加入用户的信息放到列表中
            userVideoInfoList.clear();

            Set<Map.Entry<String, String>> entrysjoin = userjoinMap.entrySet();
            for (Map.Entry<String, String> entry : entrysjoin) {
                String datas = entry.getValue();
                if (!TextUtils.isEmpty(datas)) {
                    userVideoInfoList.add(datas);
                }
            }

            if (userjoinMap.size() > 0) {
                RoundedImageView mainImageView = (RoundedImageView) left_user_avatar_view.getChildAt(0);
                TextView mainNameView = (TextView) left_user_avatar_view.getChildAt(1);

                //取出主叫用户并移动到最前面
                for (int a = 0; a < userVideoInfoList.size(); a++) {
                    JSONObject user = JSONObject.parseObject(userVideoInfoList.getString(a));

                    if (user != null) {
                        int iscall = user.getIntValue("iscall");
                        if (iscall == 0 && isCall) {
                            //移动到最上面
                            minUserId = user.getString("userid");
                            String useridStr = user.getString("userid");
                            callService.hideLoading(useridStr, startTimeNum, userdata.getIntValue("endTime"), userdata.getString("username"));

                            userVideoInfoList.remove(a);
                            userVideoInfoList.add(0, user.toJSONString());

                            //设置主屏用户
                            mainNameView.setText(user.getString("name"));
                            minUserName = user.getString("name");
                            Glide.with(this).load(user.getString("avatar")).error(R.drawable.avater).into(mainImageView);
                            break;
                        }
                    }
                }

                // The online count is written but kept hidden in the video layout.
                if (userjoinMap.size() >= 2) {
                    String text = String.format("在线%d人", userjoinMap.size());
                    line_num_text.setText(text);
                    line_num_text.setVisibility(View.GONE);
                    //重新排列列表数据
                    JSONArray gridViewDataSource = new JSONArray();

                    // Up to eight users are interleaved into eight cells: even slots take users 0
                    // to 3 in order, odd slots take users 4 to 7, and missing users become "{}"
                    // padding. Example with five users A to E: [E, A, {}, B, {}, C, {}, D]. With
                    // more than eight users the list is passed through unchanged.
                    if (userVideoInfoList.size() <= 8) {
                        //偶数位依次取前4个用户，奇数位取后4个用户，不足补空
                        int userIndex = 0;
                        for (int slot = 1; slot <= 8; slot++) {
                            if (slot % 2 == 0) {
                                if (userIndex < userVideoInfoList.size()) {
                                    gridViewDataSource.add(userVideoInfoList.getString(userIndex));
                                    userIndex++;
                                } else {
                                    gridViewDataSource.add("{}");
                                }
                            } else {
                                if ((userIndex + 4) < userVideoInfoList.size()) {
                                    gridViewDataSource.add(userVideoInfoList.getString(userIndex + 4));
                                } else {
                                    gridViewDataSource.add("{}");
                                }
                            }
                        }

                        userVideoViewAdapt.setData(gridViewDataSource, minUserId);
                    } else {
                        userVideoViewAdapt.setData(userVideoInfoList, minUserId);
                    }
                    userVideoViewAdapt.notifyDataSetChanged();
                } else if (userjoinMap.size() >= 1) {
                    //为了切换布局
                    userVideoViewAdapt.setData(new JSONArray(), "");
                    userVideoViewAdapt.notifyDataSetChanged();
                }

                // On the caller side, whoever is first in the list becomes the main and
                // floating-window user, and the loading state is cleared for that user.
                if (!isCall) {
                    JSONObject user = userVideoInfoList.isEmpty() ? null : JSONObject.parseObject(userVideoInfoList.getString(0));

                    if (user != null) {
                        minUserId = user.getString("userid");
                        minUserName = user.getString("name");
                        callService.hideLoading(minUserId, startTimeNum, userdata.getIntValue("endTime"), minUserName);
                        //设置主屏用户
                        mainNameView.setText(minUserName);
                        Glide.with(this).load(user.getString("avatar")).error(R.drawable.avater).into(mainImageView);
                    }
                }
            } else {
                Log.e("TRTCCloud010", "==如果房间人数为0，则关闭通话==");
                finish();
            }
        }
    }

    //根据通话人数修改ui
    private void updateUI() {

        // The voice layout shows the small left avatar with the online count for two or more
        // users, and the large avatar otherwise. In both cases the call counts as connected, so
        // the answer and cancel views give way to the in-call bottom bar and prompt text.
        if (callType == 3) {
            if (userjoinMap.size() >= 2) {
                max_user_avatar_view.setVisibility(View.GONE);
                left_user_avatar_view.setVisibility(View.VISIBLE);

                line_num_text.setVisibility(View.VISIBLE);
            } else {
                max_user_avatar_view.setVisibility(View.VISIBLE);
                left_user_avatar_view.setVisibility(View.GONE);

                line_num_text.setVisibility(View.GONE);
            }


            answer_toop_view.setVisibility(View.GONE);
            answering_toop_view.setVisibility(View.GONE);
            cancel_view.setVisibility(View.GONE);
            calling_bottom_view.setVisibility(View.VISIBLE);

            // Children 3 and 4 of the large avatar view swap visibility here to switch it to the
            // in-call state.
            max_user_avatar_view.getChildAt(3).setVisibility(View.GONE);
            max_user_avatar_view.getChildAt(4).setVisibility(View.VISIBLE);

            View promptChild = max_user_avatar_view.getChildAt(5);
            if (promptChild instanceof TextView) {
                TextView promptView = (TextView) promptChild;
                promptView.setVisibility(View.VISIBLE);
                promptView.setText(userdata.getString("prompt"));
            }

            setBottomTip();
        } else if (callType == 2) {
            // The video grid appears only for two or more remote users; below that the one-to-one
            // windows are used.
            if (userjoinMap.size() >= 2) {
                video_gridviewList.setVisibility(View.VISIBLE);
            } else {
                video_gridviewList.setVisibility(View.GONE);
            }

            max_user_avatar_view.setVisibility(View.GONE);
            showVideoUis();
        }
    }


    //延时向房间内所有人发送自己的用户信息
    private void sendUserInfo(byte[] data) {
        // Each call cancels any send still pending, so several joins within 500 ms result in one
        // broadcast of this side's info. The delay lets newly entered users be in the room to
        // receive it.
        if (handlerDelayed != null) {
            handlerDelayed.removeCallbacksAndMessages(null);
        }

        handlerDelayed = new Handler();
        handlerDelayed.postDelayed(new Runnable() {
            @Override
            public void run() {
                //全员发送
                trtcCloud.sendCustomCmdMsg(0, data, false, false);
            }
        }, 500);
    }


    /**
     * Enters the room as an anchor for an audio call. A non-empty strRoomId is used as a string
     * room id; otherwise roomId must parse as an integer.
     */
    private void VoiceCall() {
        //进入房间
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
        trtcParams.role = TRTCCloudDef.TRTCRoleAnchor;
        if (TextUtils.isEmpty(userdata.getString("strRoomId"))) {
            trtcParams.roomId = Integer.parseInt(roomId);
        } else {
            if (!TextUtils.isEmpty(userdata.getString("strRoomId"))) {
                trtcParams.strRoomId = userdata.getString("strRoomId");
            }
        }
        trtcParams.userId = mUserId;
        trtcParams.userSig = userSig;
        trtcParams.sdkAppId = sdkappid;

        // right_icon_btu's tag starts at 0, so switchAudioDevice always turns on the speaker here.
        // Otherwise the earpiece is selected and the icon and tag are reset to match.
        boolean isAudioType = userdata.getBooleanValue("isAudioType");
        if (isAudioType) {
            //切换到扬声器
            switchAudioDevice();
        } else {
            //标记0为听筒，1为扬声器
            right_icon_btu.setTag(0);
            right_icon_btu.setImageResource(R.drawable.style2_speaker);
            trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }

        // Turns on the 300 ms volume callbacks that drive the level meters in onUserVoiceVolume.
        trtcCloud.enableAudioVolumeEvaluation(300);

        trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
    }

    /**
     * Applies encoder settings (640x360, mirroring, rotation, gravity-sensor mode), routes audio
     * to the speaker, enables volume reports and enters the room as an anchor. The room id rule is
     * the same as in VoiceCall.
     */
    private void VideoCall() {
        //进入房间
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
        trtcParams.role = TRTCCloudDef.TRTCRoleAnchor;
        if (TextUtils.isEmpty(userdata.getString("strRoomId"))) {
            trtcParams.roomId = Integer.parseInt(roomId);
        } else {
            if (!TextUtils.isEmpty(userdata.getString("strRoomId"))) {
                trtcParams.strRoomId = userdata.getString("strRoomId");
            }
        }
        trtcParams.userId = mUserId;
        trtcParams.userSig = userSig;
        trtcParams.sdkAppId = sdkappid;

        //设置视频编码参数
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        int videoResolutionMode = userdata.getIntValue("videoResolutionMode");
        // 0 selects portrait and any other value selects landscape.
        encParam.videoResolutionMode = videoResolutionMode == 0 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
        encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;
        trtcCloud.setVideoEncoderParam(encParam);
        //视频镜像
        trtcCloud.setVideoEncoderMirror(true);
        //视频画面旋转方向
        int setVideoEncoderRotation = userdata.getIntValue("videoEncoderRotation");
        trtcCloud.setVideoEncoderRotation(setVideoEncoderRotation);

        // When enabled, the gravity sensor adjusts the encoded picture while the local UI layout
        // stays fixed; when disabled, the sensor is ignored.
        boolean enableGSensor = userdata.getBooleanValue("enableGSensor");
        if (enableGSensor) {
            trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT);
        } else {
            trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        }

        trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);

        trtcCloud.enableAudioVolumeEvaluation(300);

        trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM);
    }


    /**
     * Runs once per timer tick on the main thread. It shows the current counter as mm:ss, lets the
     * calling side broadcast it, and then steps the counter. Example: 125 shows "02:05".
     */
    private void setTime() {
        int minute = startTimeNum / 60;
        int second = startTimeNum % 60;
        String timeStr = new Formatter().format("%02d:%02d", minute, second).toString();

        //更新界面
        TextView timeView_max = ((TextView) max_user_avatar_view.getChildAt(2));
        timeView_max.setVisibility(View.VISIBLE);

        TextView timeView_min = (TextView) left_user_avatar_view.getChildAt(2);

        timeView_max.setVisibility(View.VISIBLE);

        timeView_min.setText(timeStr);
        timeView_max.setText(timeStr);

        //同步时间到对方
        if (!isCall) {
            if (userdata.getIntValue("endTime") > 0) {
                trtcCloud.sendCustomCmdMsg(1, ("" + (userdata.getIntValue("endTime") - startTimeNum)).getBytes(), false, false);
            } else {
                trtcCloud.sendCustomCmdMsg(1, ("" + startTimeNum).getBytes(), false, false);
            }
        }

        //设置了结束时间则倒计时，到0时关闭，否则正计时
        if (userdata.getIntValue("endTime") > 0) {
            if (startTimeNum <= 0) {
                finish();
            }
            startTimeNum--;
        } else {
            startTimeNum++;
        }

    }

    /**
     * Timer ticks run on a background thread. Posting message 0 to this main-thread handler keeps
     * every view update in setTime on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                setTime();
            }
        }
    };

    /**
     * The null check lets both the caller's first join and every sync message call this freely,
     * since only the first call creates a timer. The first tick fires immediately and then every
     * 1000 ms.
     */
    private void startTime() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        task = new TimerTask() {

            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }

        };
        //立即开始，每秒执行一次
        timer.schedule(task, 0, 1000);

    }

    /**
     * Clearing the field after cancelling allows startTime to create a fresh timer later.
     */
    private void stopTime() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }


    @Override
    protected void onDestroy() {
        // Leaves the room, stops the clock, unbinds the service and silences any remaining ring.
        super.onDestroy();
        if (trtcCloud != null) {
            trtcCloud.exitRoom();
        }
        //清除停止时间
        stopTime();
        unbindService(connection);
        //取消震动与声音提示
        permissionStatus.cancelVibrator();
        permissionStatus.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers how many remote users were present when paused, for onResume's stream
        // restoration.
        minUserCount = userjoinMap.size();
        if(!isFinishing()){
            //弹出悬浮框
            showFloatingView();
        }

        if (callType == 2 && trtcCloud != null) {
            //视频类型的，利用快照功能，暂停时，用一幅静态的图片代替
            if (txCloudVideoView.getUserId().equals(mUserId) && minUserCount <= 0) {
                // When the local user fills the large window and nobody has joined, a snapshot of
                // the local stream (the null user id) is shown in video_bg_image to cover the
                // paused preview. A null bitmap leaves the background unchanged.
                trtcCloud.snapshotVideo(null, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, new TRTCCloudListener.TRTCSnapshotListener() {
                    @Override
                    public void onSnapshotComplete(Bitmap bitmap) {
                        if (bitmap == null) {
                            return;
                        }
                        video_bg_image.setVisibility(View.VISIBLE);
                        video_bg_image.setImageBitmap(bitmap);
                    }
                });
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissFloatingView();

        if(userdata.getIntValue("isorientation") == 1 ){
            if (getRequestedOrientation() !=  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }


        if (callType == 2 && trtcCloud != null) {
            //视频类型的，根据暂停前后的人数恢复视频流

            //暂停前后都没有人时
            if (minUserCount == 0 && userjoinMap.size() == 0) {
                // The preview is restarted into the large window, and the snapshot cover is hidden
                // after one second to give the preview time to render.
                trtcCloud.stopLocalPreview();
                trtcCloud.startLocalPreview(isCamera, txCloudVideoView);

                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        video_bg_image.setVisibility(View.GONE);
                    }
                }, 1000);
            }

            //从0人变成1人时
            if (minUserCount == 0 && userjoinMap.size() == 1) {
                trtcCloud.stopLocalPreview();
                trtcCloud.startLocalPreview(isCamera, txCloudVideoView);

                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        video_bg_image.setVisibility(View.GONE);
                    }
                }, 1000);

                // The remote user is replayed by minUserId into the small window used by the
                // one-to-one layout.
                trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
            }

            //1人变成1人时
            if (minUserCount == 1 && userjoinMap.size() == 1) {
                //窗口保持原有的状态，只要重新播放一下流
                trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
            }

            //从0人变成多人时
            if (minUserCount == 0 && userjoinMap.size() > 1) {
                trtcCloud.stopLocalPreview();
                trtcCloud.startLocalPreview(isCamera, txCloudVideoView);

                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        video_bg_image.setVisibility(View.GONE);
                    }
                }, 1000);

            }

            //多人变成多人时
            if (minUserCount > 1 && userjoinMap.size() > 1) {

                //大窗口是自己
                if (txCloudVideoView.getUserId().equals(mUserId)) {
                    //遍历列表中的用户，等于minUserId则播放流
                    for (int i = 0; i < video_gridviewList.getCount(); i++) {
                        //这是整体布局
                        RelativeLayout cellLayout = (RelativeLayout) video_gridviewList.getChildAt(i);

                        // Only cells laid out as a video view at child 0 are checked. The first
                        // cell whose user matches minUserId gets its stream replayed.
                        if (cellLayout.getChildAt(0) instanceof TXCloudVideoView) {
                            TXCloudVideoView tx = (TXCloudVideoView) cellLayout.getChildAt(0);

                            Log.e("TRTCCloud010", "====getUserId="+tx.getUserId()+"==minUserId="+minUserId );
                            if (tx.getUserId().equals(minUserId)) {
                                trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                                trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, tx);
                                break;
                            }
                        }
                    }

                } else {
                    //大窗口不是自己，重新播放就得
                    trtcCloud.stopRemoteView(txCloudVideoView.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    trtcCloud.startRemoteView(txCloudVideoView.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
                }
            }

            //从多人变成1人时
            if (minUserCount > 1 && userjoinMap.size() == 1) {

                //大窗口是自己
                if (txCloudVideoView.getUserId().equals(mUserId)) {

                    // With the local user in the large window, only the remote stream in the small
                    // window needs replaying.
                    trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
                } else {
                    // When a remote user held the large window, local preview is restored there
                    // and the remaining remote user is played in the small window.
                    trtcCloud.stopLocalPreview();
                    trtcCloud.startLocalPreview(isCamera, txCloudVideoView);

                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            video_bg_image.setVisibility(View.GONE);
                        }
                    }, 1000);

                    trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // When the calling side hangs up with anyone present, command 2 tells the others to close
        // before this side finishes. The callee just leaves.
        if (v.getId() == R.id.hangUp_button) {
            //主叫方挂断时，通知其他人关闭
            if (!isCall) {
                if(userjoinMap.size() > 0 ) {
                    trtcCloud.sendCustomCmdMsg(2, "close".getBytes(), false, false);
                }
            }
            finish();

        } else if (v.getId() == R.id.btn_endcall) {
            finish();
        } else if (v.getId() == R.id.startcall) {
            // Answering stops the ring before entering the room through agree.
            permissionStatus.cancelVibrator();
            permissionStatus.stop();
            //接听的相关操作
            agree();
        } else if (v.getId() == R.id.cancel_button) {
            if (!isCall) {
                if(userjoinMap.size() > 0 ) {
                    trtcCloud.sendCustomCmdMsg(2, "close".getBytes(), false, false);
                }
            }
            finish();
        } else if (v.getId() == R.id.left_icon_btu) {

            //切换麦克风静音
            int isMic = (int) left_icon_btu.getTag();
            if (isMic == 0) {
                left_icon_btu.setTag(1);
                left_icon_btu.setImageResource(R.drawable.style2_mc_close);

                trtcCloud.muteLocalAudio(true);
            } else {
                left_icon_btu.setTag(0);
                left_icon_btu.setImageResource(R.drawable.style2_mc_open);
                trtcCloud.muteLocalAudio(false);
            }

        } else if (v.getId() == R.id.right_icon_btu) {

            // The right-hand button switches between earpiece and speaker in voice calls, and
            // between cameras in video calls.
            if (callType == 3) {
                //切换扬声器与听筒
                switchAudioDevice();
            } else if (callType == 2) {
                //切换前后摄像头
                if (isCamera) {
                    // Encoder mirroring is turned off when leaving the front camera and back on
                    // when returning to it.
                    trtcCloud.setVideoEncoderMirror(false);
                } else {
                    trtcCloud.setVideoEncoderMirror(true);
                }

                isCamera = !isCamera;
                trtcCloud.getDeviceManager().switchCamera(isCamera);
            }

        } else if (v.getId() == R.id.max_video_win || v.getId() == R.id.min_video_win) {
            //点击小窗口时切换大小
            Object curMaxView = txCloudVideoView.getTag(R.id.tag_max_view_one);
            Object curMinView = min_txCloudVideoView.getTag(R.id.tag_max_view_one);
            if ((curMaxView.equals("min") && v.getId() == R.id.max_video_win) || (curMinView.equals("min") && v.getId() == R.id.min_video_win)) {
                switchSizeScreen();
            }
        } else if (v.getId() == R.id.put_video_off) {
            //关闭自己的视频流
            Log.e("TRTCCloud010", "==========关闭视频==");
            isMuteLocalVideo = !isMuteLocalVideo;

            // Child 2 of the local window's parent is the placeholder shown while local video is
            // muted.
            RelativeLayout bgView = (RelativeLayout) txCloudVideoView.getParent();

            if (isMuteLocalVideo) {
                put_video_off.setImageResource(R.drawable.style2_video_icon_off);
                //显示默认背景底图
                bgView.getChildAt(2).setVisibility(View.VISIBLE);
            } else {
                put_video_off.setImageResource(R.drawable.style2_video_icon);
                //隐藏默认背景底图
                bgView.getChildAt(2).setVisibility(View.GONE);
            }

            trtcCloud.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, isMuteLocalVideo);

        } else if (v.getId() == R.id.floatBtu) {

            // From API 23 onwards, the floating window needs the overlay permission. Without it
            // the system settings page is opened with request code 10012 and the call stays in the
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionStatus.checkFloatPermission(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 10012);
                    return;
                } else {
                    //最小化到后台
                    moveTaskToBack(true);
                }
            } else {
                //最小化到后台
                moveTaskToBack(true);
            }


        }
    }

    /**
     * The service owns the floating window, so nothing happens until it is bound.
     */
    private void dismissFloatingView() {
        if (callService != null) {
            callService.floatDismiss();
        }
    }

    /**
     * Shows the service's floating window with the current main user, user count and clock. A
     * missing name or avatar falls back to the callee's from userdata, and the service shows a
     * loading state while nobody has joined.
     */
    private void showFloatingView() {
        if (callService != null) {
            Log.e("TRTCCloud010", "===显示浮窗=minUserId=" + minUserId);
            if (TextUtils.isEmpty(minUserName)) {
                minUserName = userdata.getString("username");
            }

            if(TextUtils.isEmpty(minAvatar)) {
                minAvatar = userdata.getString("avatar");
            }

            callService.floatShow( minAvatar, minUserName, callType, minUserId, userjoinMap.size(), startTimeNum,userdata.getIntValue("endTime"));

            if (userjoinMap.size() >= 1) {
                callService.hideLoading("", startTimeNum, userdata.getIntValue("endTime"), userdata.getString("username"));
            } else {
                callService.showLoading();
            }
        }
    }

    //切换大小窗口
    private void switchSizeScreen() {

        // The full-screen layout fills the parent, while the small one is 140x200 dp, pinned to
        // the top right with 90 dp top and 15 dp right margins.
        RelativeLayout.LayoutParams params_max = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int twidth = PermissionStatus.dip2px(this, 140);
        int theight = PermissionStatus.dip2px(this, 200);
        RelativeLayout.LayoutParams params_min = new RelativeLayout.LayoutParams(twidth, theight);
        params_min.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params_min.topMargin = PermissionStatus.dip2px(this, 90);
        params_min.rightMargin = PermissionStatus.dip2px(this, 15);

        Object curMaxView = txCloudVideoView.getTag(R.id.tag_max_view_one);
        Object curMinView = min_txCloudVideoView.getTag(R.id.tag_max_view_one);

        // bringChildToFront moves the small container to the last index, so after any swap index 0
        // holds the full-screen container and index 1 the small one. Each branch gives index 1 the
        // full size, shrinks index 0, brings it to the front and flips both tags.
        if (curMaxView.equals("min")) {
            RelativeLayout minLayout = (RelativeLayout) videoView_relativeLayout.getChildAt(1);
            RelativeLayout MaxLayout = (RelativeLayout) videoView_relativeLayout.getChildAt(0);
            minLayout.setLayoutParams(params_max);

            txCloudVideoView.setTag(R.id.tag_max_view_one,"max");


            MaxLayout.setLayoutParams(params_min);

            min_txCloudVideoView.setTag(R.id.tag_max_view_one,"min");

            //把小窗口放到最上层
            videoView_relativeLayout.bringChildToFront(MaxLayout);

        } else if (curMinView.equals("min")) {
            RelativeLayout maxLayout = (RelativeLayout) videoView_relativeLayout.getChildAt(0);
            RelativeLayout minLayout = (RelativeLayout) videoView_relativeLayout.getChildAt(1);
            maxLayout.setLayoutParams(params_min);
            txCloudVideoView.setTag(R.id.tag_max_view_one,"min");

            //把小窗口放到最上层
            videoView_relativeLayout.bringChildToFront(maxLayout);

            minLayout.setLayoutParams(params_max);
            min_txCloudVideoView.setTag(R.id.tag_max_view_one,"max");
        }

    }


    private void switchAudioDevice() {
        //标记0为听筒，1为扬声器
        if (((int) right_icon_btu.getTag() == 0)) {
            right_icon_btu.setTag(1);
            right_icon_btu.setImageResource(R.drawable.style2_speaker_on);
            trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else {
            right_icon_btu.setTag(0);
            right_icon_btu.setImageResource(R.drawable.style2_speaker);
            trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }

    }

    //接通
    private void agree() {
        // For voice calls, the answer prompt is replaced by the in-call avatar screen with the
        // cancel button hidden, and then the audio room is entered. For video calls, the in-call
        // controls are shown before entering the room.
        if (callType == 3) {

            Glide.with(this).load(userdata.getString("avatar")).error(R.drawable.avater).into(user_avatar_max_image);
            answer_toop_view.setVisibility(View.GONE);
            answering_toop_view.setVisibility(View.GONE);
            calling_bottom_view.setVisibility(View.VISIBLE);
            max_user_avatar_view.setVisibility(View.VISIBLE);
            cancel_button.setVisibility(View.GONE);

            setBottomTip();
            VoiceCall();
        } else if (callType == 2) {
            //切换到视频通话界面
            showVideoUis();
            VideoCall();
        }
    }

    /**
     * Switches to the in-call video controls. The hang-up button is hidden in favour of the cancel
     * view, the middle controls are shown, and the right icon becomes the camera switch that
     * onClick handles for video calls.
     */
    private void showVideoUis() {
        if (isFinishing()) {
            return;
        }
        left_user_avatar_view.setVisibility(View.VISIBLE);
        calling_bottom_view.setVisibility(View.VISIBLE);
        answering_toop_view.setVisibility(View.GONE);
        answer_toop_view.setVisibility(View.GONE);
        cancel_view.setVisibility(View.VISIBLE);
        hangUp_button.setVisibility(View.GONE);

        LinearLayout middleGroup = (LinearLayout) calling_bottom_view.getChildAt(1);
        middleGroup.getChildAt(0).setVisibility(View.VISIBLE);
        middleGroup.getChildAt(1).setVisibility(View.VISIBLE);

        LinearLayout rightGroup = (LinearLayout) calling_bottom_view.getChildAt(2);
        ImageView rightIcon = (ImageView) rightGroup.getChildAt(0);
        rightIcon.setImageResource(R.drawable.style2_camera);
        RoundedImageView mainImageView = (RoundedImageView) left_user_avatar_view.getChildAt(0);
        Glide.with(this).load(userdata.getString("avatar")).error(R.drawable.avater).into(mainImageView);
        setBottomTip();
    }

    /**
     * Shows the tip part, after the separator, of each btuText button entry under the in-call
     * buttons. Example: "Mute|Microphone off" shows "Microphone off".
     */
    private void setBottomTip() {
        String btnJson = userdata.getString("btuText");
        //双按钮
        JSONObject btnObj = JSONObject.parseObject(btnJson);
        if (btnObj != null) {
            String str = btnObj.getString("leftButtonText");

            if (!TextUtils.isEmpty(str)) {
                if (str.indexOf("|") > 0) {
                    String[] resultStr = str.split("\\|");
                    left_tip_text.setText(resultStr[1]);
                }
            }

            String str_2 = btnObj.getString("rightButtonText");
            if (!TextUtils.isEmpty(str_2)) {
                if (str_2.indexOf("|") > 0) {
                    String[] resultStr_2 = str_2.split("\\|");
                    rigth_tip_text.setText(resultStr_2[1]);
                }
            }

        }
    }

}
