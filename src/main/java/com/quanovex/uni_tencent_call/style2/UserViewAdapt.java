/*
 * Builds a fresh row for the group voice list on every getView, from the profile JSON text at that
 * position. The row holds the avatar (loaded with Glide, or the default drawable on error), the
 * name, and a SoundLevelView set from the profile's "vol". Because a row is rebuilt on each call,
 * every list redraw picks up the current data.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;

/**
 * Rows of the group voice list, one per user profile (a JSON text with userid, name and avatar):
 * the row's first child holds the avatar, the name and, at child 2, the user's SoundLevelView.
 */
public class UserViewAdapt extends BaseAdapter {
    private final Context context;
    /**
     * setData only swaps the array. The list shows it once notifyDataSetChanged is called.
     */
    private JSONArray data;

    public UserViewAdapt(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call builds a new row from the parsed entry.
        JSONObject user = JSONObject.parseObject(data.getString(position));
        int padding = PermissionStatus.dip2px(context, 8);
        LinearLayout row = new LinearLayout(context);
        LinearLayout main = new LinearLayout(context);
        main.setGravity(Gravity.CENTER_VERTICAL);
        main.setPadding(padding, padding, padding, padding);
        row.addView(main, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RoundedImageView avatar = new RoundedImageView(context);
        int size = PermissionStatus.dip2px(context, 44);
        main.addView(avatar, new LinearLayout.LayoutParams(size, size));
        Glide.with(context).load(user.getString("avatar")).error(R.drawable.avater).into(avatar);

        TextView name = new TextView(context);
        name.setTextColor(Color.WHITE);
        name.setPadding(padding, 0, padding, 0);
        name.setText(user.getString("name"));
        // A weight of 1 with zero width gives the name all the space the avatar and meter leave.
        main.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        SoundLevelView level = new SoundLevelView(context);
        level.setUserId(user.getString("userid"));
        // Integer division maps 0 to 100 onto 0 to 10 bars. For example, 57 shows 5 bars, a
        // missing vol shows none, and values above 109 are clamped by setVol.
        level.setVol(user.getIntValue("vol") / 10);
        // The meter is twice as wide as the avatar and a third as high.
        main.addView(level, new LinearLayout.LayoutParams(size * 2, size / 3));
        return row;
    }
}
