/*
 * Runs the TRTC side of the style-1 page, as chosen by each start's "toType" extra. A join command
 * adds a listener to the engine shared through TRTCCloudClass. It rings and vibrates only if the
 * page's isjoin flag is not yet set, then notifies the registered OnsetState. The listener
 * broadcasts remote users' entering, leaving and video availability as "CallState-<package>"
 * intents. Other commands stop the ringing, leave the room, or start or stop FloatingService, and
 * onDestroy stops the ringing and removes the listener.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** A user's voice level: setVol(0 to 10) draws that many bars. */
public class SoundLevelView extends View {
    private static final int MAX_LEVEL = 10;
    private final Paint paint = new Paint();
    private String userId = "";
    private int vol;

    public SoundLevelView(Context context) {
        super(context);
        paint.setColor(Color.GREEN);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getVol() {
        return vol;
    }

    public void setVol(int vol) {
        // Clamps the value and redraws. For example, 14 becomes 10 and -3 becomes 0.
        this.vol = Math.max(0, Math.min(MAX_LEVEL, vol));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is split into twenty equal slots, and a bar fills every even slot. At width
        // 200, each bar is 10px wide and bar i starts at 20i.
        float barWidth = getWidth() / (float) (MAX_LEVEL * 2);
        for (int i = 0; i < vol; i++) {
            float left = i * 2 * barWidth;
            canvas.drawRect(left, 0, left + barWidth, getHeight(), paint);
        }
    }
}
