/*
 * Builds the cells of the group video grid up front, one for each profile JSON text. Each cell
 * holds the user's video view, a hidden avatar cover, and a bottom row with the user's name and a
 * SoundLevelView. A cell with a userid starts playing that user's big stream as soon as it is
 * built, and a tap on it goes to the registered OnViewItemClick. setData rebuilds every cell, and
 * getView hands back the stored cell for each position.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;

/**
 * Cells of the group video grid, one per entry of profile JSON texts ("{}" is an empty cell):
 * a RelativeLayout of the user's TXCloudVideoView, the cover shown while their video is off, and a
 * LinearLayout of their name and SoundLevelView. Each cell plays its user's stream.
 */
public class UserVideoViewAdapt extends BaseAdapter {
    public interface OnViewItemClick {
        void onClick(View itemView);
    }

    private final Context context;
    /**
     * Each position keeps one fixed view, which is why getView ignores convertView.
     */
    private final ArrayList<RelativeLayout> cells = new ArrayList<>();
    private TRTCCloud trtcCloud;
    private OnViewItemClick onViewItemClick;

    public UserVideoViewAdapt(Context context, JSONArray data) {
        this.context = context;
        setData(data, "");
    }

    public void setTrtcCloud(TRTCCloud trtcCloud) {
        this.trtcCloud = trtcCloud;
    }

    public void addOnViewItemClick(OnViewItemClick onViewItemClick) {
        this.onViewItemClick = onViewItemClick;
    }

    /**
     * Builds a cell for each entry. mainUserId names the call's main party, whom the page also
     * shows in its header; the grid lists that user like everyone else.
     */
    public void setData(JSONArray data, String mainUserId) {
        // Replaced cells are simply dropped, and their streams are not stopped here.
        cells.clear();
        for (int i = 0; i < data.size(); i++) {
            // Each entry is parsed as a JSON text. "{}" gives no userid, so its cell plays nothing
            // and takes no taps.
            cells.add(createCell(JSONObject.parseObject(data.getString(i))));
        }
    }

    private RelativeLayout createCell(JSONObject user) {
        String userId = user.getString("userid");
        RelativeLayout cell = new RelativeLayout(context);
        cell.setBackgroundResource(R.color.call_background);
        // AbsListView params are what a list or grid child needs. Every cell is 160dp high.
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PermissionStatus.dip2px(context, 160)));

        TXCloudVideoView video = new TXCloudVideoView(context);
        cell.addView(video, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView cover = new ImageView(context);
        cover.setImageResource(R.drawable.avater);
        cover.setScaleType(ImageView.ScaleType.CENTER);
        cover.setVisibility(View.GONE);
        cell.addView(cover, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(context);
        TextView name = new TextView(context);
        name.setTextColor(Color.WHITE);
        name.setText(user.getString("name"));
        bottom.addView(name);
        SoundLevelView level = new SoundLevelView(context);
        int width = PermissionStatus.dip2px(context, 60);
        // The meter is 60dp wide and a fifth of that high.
        bottom.addView(level, new LinearLayout.LayoutParams(width, width / 5));
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cell.addView(bottom, bottomParams);

        // Only a cell with a userid plays a stream, so trtcCloud must be set before setData is
        // given such an entry.
        if (userId != null) {
            video.setUserId(userId);
            level.setUserId(userId);
            trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, video);
            // The listener is read at tap time and receives the whole cell.
            cell.setOnClickListener(v -> {
                if (onViewItemClick != null) {
                    onViewItemClick.onClick(v);
                }
            });
        }
        return cell;
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public Object getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return cells.get(position);
    }
}
