package com.quanovex.uni_tencent_call.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * The ring and the vibration of a call that is ringing, and the small checks the call pages share.
 */
public class PermissionStatus {
    private static final String TAG = "PermissionStatus";
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    /** Vibrates one second on, one second off, until cancelVibrator. */
    public void startVibrator(Context context) {
        // Null when the device offers no vibrator service. Everything below then does nothing.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // The first entry is the wait before vibrating, the second the vibration. Repeat index
            // 0 loops the whole pattern until cancel.
            vibrator.vibrate(new long[]{1000, 1000}, 0);
        }
    }

    public void cancelVibrator() {
        if (vibrator != null) {
            vibrator.cancel();
            // Cleared so a repeated cancel is a no-op.
            vibrator = null;
        }
    }

    /** Plays the sound at audioPath in a loop until stop. */
    public void start(String audioPath) {
        // Releases any earlier player so two rings never play at once.
        stop();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.setLooping(true);
            // A synchronous prepare. A bad path or format throws, is logged, and the half-built
            // player is released; the caller sees no exception.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + audioPath, e);
            stop();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Cleared so stop can be called any number of times.
            mediaPlayer = null;
        }
    }

    public static boolean checkFloatPermission(Context context) {
        // Before API 23 the overlay right comes with install, so only later versions ask Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The +0.5 rounds to the nearest pixel. For example, 144 dp at density 1.33 is 191.52,
        // giving 192 rather than 191.
        return (int) (dpValue * scale + 0.5f);
    }

    /** Shows the view as an overlay window at the top right of the screen; the size is in dp. */
    public static void addFloatWindow(Context context, View view, float widthDp, float heightDp) {
        // Overlays must use TYPE_APPLICATION_OVERLAY from API 26 on, TYPE_PHONE before.
        // NOT_FOCUSABLE leaves keys and back to the windows beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(dip2px(context, widthDp), dip2px(context, heightDp),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // END is the right edge in left-to-right layouts.
        params.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
    }
}
