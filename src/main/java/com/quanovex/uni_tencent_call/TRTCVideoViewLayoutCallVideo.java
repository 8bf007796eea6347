/*
 * Lays out the style-1 call's video views. Seven cells are built once in the constructor. Cell 0
 * always belongs to the local user. A remote user claims the lowest free cell by having its userId
 * set, and the cell is freed again when the userId is set to "". Each change of membership or mode
 * calls relayout, which shows only the cells in use and positions them as a floating or a grid
 * arrangement. Toolbar taps go to the listener as calls keyed by user id.
 */
package com.quanovex.uni_tencent_call;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;

/**
 * The style-1 page's video area: one TXCloudVideoView for the local user (index 0) and one for
 * each remote user who enters. A view whose video is off shows a placeholder with avatar, name
 * and prompt; a remote view gets a small toolbar for its audio, video and fill mode.
 */
public class TRTCVideoViewLayoutCallVideo extends RelativeLayout {
    public static final int MODE_FLOAT = 1;
    public static final int MODE_GRID = 2;
    /**
     * Allows one local and six remote users. A seventh remote user gets null from onMemberEnter.
     */
    private static final int MAX_USER = 7;

    public interface ITRTCVideoViewLayoutListener {
        void onEnableRemoteAudio(String userId, boolean enable);

        void onEnableRemoteVideo(String userId, boolean enable);

        void onChangeVideoFillMode(String userId, boolean enable);
    }

    /**
     * A cell's index is its identity, and index 0 is the local user.
     */
    private final ArrayList<Cell> cells = new ArrayList<>();
    private ITRTCVideoViewLayoutListener listener;
    private int mode = MODE_FLOAT;

    /**
     * The placeholder, toolbar and volume bar are children of the cell's video view. This is why a
     * toolbar button's parent's parent is that video view.
     */
    private class Cell {
        final TXCloudVideoView video;
        final LinearLayout placeholder;
        final RoundedImageView avatar;
        final TextView name;
        final TextView prompt;
        final LinearLayout toolbar;
        final ProgressBar volume;

        Cell(Context context) {
            video = new TXCloudVideoView(context);
            placeholder = new LinearLayout(context);
            placeholder.setOrientation(LinearLayout.VERTICAL);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundResource(R.color.call_background);
            avatar = new RoundedImageView(context);
            avatar.setImageResource(R.drawable.avater);
            int size = PermissionStatus.dip2px(context, 80);
            placeholder.addView(avatar, new LinearLayout.LayoutParams(size, size));
            name = whiteText(context);
            prompt = whiteText(context);
            placeholder.addView(name);
            placeholder.addView(prompt);
            placeholder.setVisibility(GONE);
            // Fills the video view so that, when shown, it covers the video.
            video.addView(placeholder, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            toolbar = new LinearLayout(context);
            // Each lambda reads the listener field when a button is tapped, so setListener may be
            // called after construction.
            toolbar.addView(toolButton(context, "声音", (userId, on) -> listener.onEnableRemoteAudio(userId, on)));
            toolbar.addView(toolButton(context, "画面", (userId, on) -> listener.onEnableRemoteVideo(userId, on)));
            toolbar.addView(toolButton(context, "填充", (userId, on) -> listener.onChangeVideoFillMode(userId, on)));
            toolbar.setVisibility(GONE);
            video.addView(toolbar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            volume = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            volume.setVisibility(GONE);
            video.addView(volume, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, PermissionStatus.dip2px(context, 4), Gravity.TOP));
        }

        /**
         * Cell 0 counts as in use even with no userId. Any other cell is in use only while its
         * userId is non-empty, so findCell never returns a freed remote cell.
         */
        boolean inUse() {
            return cells.indexOf(this) == 0 || !TextUtils.isEmpty(video.getUserId());
        }
    }

    private interface ToolAction {
        void run(String userId, boolean on);
    }

    public TRTCVideoViewLayoutCallVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every view is created and added here, and later changes only set userIds, visibility and
        // layout params.
        for (int i = 0; i < MAX_USER; i++) {
            Cell cell = new Cell(context);
            cells.add(cell);
            addView(cell.video);
        }
        relayout();
    }

    private static TextView whiteText(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /** A toolbar button is on until tapped; a tap turns it off (red) or on again. */
    private View toolButton(Context context, String text, ToolAction action) {
        TextView button = whiteText(context);
        button.setText(text);
        int padding = PermissionStatus.dip2px(context, 6);
        button.setPadding(padding, padding, padding, padding);
        button.setBackgroundColor(Color.DKGRAY);
        button.setOnClickListener(v -> {
            // Selected means off. The first tap selects the button, turns it red and reports
            // on=false, and a second tap reports on=true.
            v.setSelected(!v.isSelected());
            v.setBackgroundColor(v.isSelected() ? Color.RED : Color.DKGRAY);
            // Goes from the button to the toolbar to the cell's video view, whose userId names the
            // remote user.
            TXCloudVideoView video = (TXCloudVideoView) v.getParent().getParent();
            if (listener != null) {
                action.run(video.getUserId(), !v.isSelected());
            }
        });
        return button;
    }

    /**
     * Returns the first in-use cell whose userId equals the one given. TextUtils.equals treats two
     * nulls as equal, so findCell(null) finds cell 0 while it has no userId.
     */
    private Cell findCell(String userId) {
        for (Cell cell : cells) {
            if (cell.inUse() && TextUtils.equals(cell.video.getUserId(), userId)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Floating: the first remote user fills the area (the local user while alone) and the others
     * float small on the right. Grid: two columns of equal tiles.
     */
    private void relayout() {
        // Tile sizes come from the screen width, not from this view's measured width.
        int width = getResources().getDisplayMetrics().widthPixels;
        Cell big = cells.get(0);
        // The loop stops once big leaves cell 0, so big is the lowest in-use remote cell. For
        // example, with cells 0, 3 and 5 in use, big is cell 3.
        for (int i = 1; i < MAX_USER && big == cells.get(0); i++) {
            if (cells.get(i).inUse()) {
                big = cells.get(i);
            }
        }
        // slot counts the in-use cells in index order, the local cell included.
        int slot = 0;
        for (Cell cell : cells) {
            cell.video.setVisibility(cell.inUse() ? VISIBLE : GONE);
            if (!cell.inUse()) {
                continue;
            }
            LayoutParams params;
            if (mode == MODE_GRID) {
                // Two columns of tiles, each half the width wide and two thirds of the width high.
                // At width 1080 each tile is 540 by 720, and slot 3 sits at left 540, top 720.
                params = new LayoutParams(width / 2, width * 2 / 3);
                params.leftMargin = slot % 2 * width / 2;
                params.topMargin = slot / 2 * width * 2 / 3;
            } else if (cell == big) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else {
                params = new LayoutParams(PermissionStatus.dip2px(getContext(), 100), PermissionStatus.dip2px(getContext(), 150));
                params.addRule(ALIGN_PARENT_RIGHT);
                // The small view's top is 90dp plus 160dp for each slot after the first. For
                // example, slot 2 sits 250dp down.
                params.topMargin = PermissionStatus.dip2px(getContext(), 90) + (slot - 1) * PermissionStatus.dip2px(getContext(), 160);
                params.rightMargin = PermissionStatus.dip2px(getContext(), 10);
            }
            slot++;
            cell.video.setLayoutParams(params);
            // Puts the small views above the big one in drawing order.
            if (cell != big && cell.video.getParent() == this) {
                cell.video.bringToFront();
            }
        }
    }

    public void setListener(ITRTCVideoViewLayoutListener listener) {
        this.listener = listener;
    }

    /** Names the local user, whose view is index 0. */
    public void setUserId(String userId) {
        cells.get(0).video.setUserId(userId);
    }

    /**
     * The index must be 0 to 6, because cells always holds seven entries.
     */
    public TXCloudVideoView getCloudVideoViewByIndex(int index) {
        return cells.get(index).video;
    }

    public TXCloudVideoView getCloudVideoViewByUseId(String userId) {
        Cell cell = findCell(userId);
        return cell == null ? null : cell.video;
    }

    /** Gives the user's view, taking a free one for a new user; null when none is free. */
    public TXCloudVideoView onMemberEnter(String userId) {
        // A known user keeps their cell. A new user takes the lowest free remote cell, and the
        // loop ends once a cell is found, so relayout runs only on a claim.
        Cell cell = findCell(userId);
        for (int i = 1; cell == null && i < MAX_USER; i++) {
            if (!cells.get(i).inUse()) {
                cell = cells.get(i);
                cell.video.setUserId(userId);
                relayout();
            }
        }
        return cell == null ? null : cell.video;
    }

    public void onMemberLeave(String userId) {
        Cell cell = findCell(userId);
        // Cell 0 is never freed. Setting the userId to "" makes the cell free for the next
        // onMemberEnter, and its overlays are hidden so they do not show for the next user.
        if (cell != null && cells.indexOf(cell) > 0) {
            cell.video.setUserId("");
            cell.placeholder.setVisibility(GONE);
            cell.toolbar.setVisibility(GONE);
            relayout();
        }
    }

    /** Shows the remote user's toolbar once their video arrives. */
    public void freshToolbarLayoutOnMemberEnter(String userId) {
        Cell cell = findCell(userId);
        // Only remote cells get the toolbar.
        if (cell != null && cells.indexOf(cell) > 0) {
            cell.toolbar.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the user's video when enabled, else a placeholder with the avatar, name and prompt:
     * myname and myavatar for the local user, username and avatar for a remote one. Image mode 1
     * makes the avatar round.
     */
    public void updateVideoStatus(String userId, boolean enabled, boolean byLocalSwitch, String username, String avatar,
                                  String myname, String myavatar, String type, String promptText, int imageMode) {
        Cell cell = findCell(userId);
        if (cell == null) {
            return;
        }
        // When enabled, the placeholder is hidden and the texts and avatar are left as they were.
        cell.placeholder.setVisibility(enabled ? GONE : VISIBLE);
        if (enabled) {
            return;
        }
        boolean local = cells.indexOf(cell) == 0;
        cell.name.setText(local ? myname : username);
        cell.prompt.setText(promptText);
        // 40dp is half of the 80dp avatar, so mode 1 draws a circle and any other mode a square.
        cell.avatar.setCornerRadius(imageMode == 1 ? PermissionStatus.dip2px(getContext(), 40) : 0);
        String url = local ? myavatar : avatar;
        // An empty url leaves the avatar as it was, which at first is the default drawable.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(getContext()).load(url).centerCrop().into(cell.avatar);
        }
    }

    /** Switches between the floating and the grid arrangement and gives the new mode. */
    public int changeMode() {
        // Flips between the two modes. For example, changeMode() from MODE_FLOAT returns
        // MODE_GRID.
        mode = mode == MODE_FLOAT ? MODE_GRID : MODE_FLOAT;
        relayout();
        return mode;
    }

    /** Arranges the views for the room just entered. */
    public void onRoomEnter() {
        relayout();
    }

    public void hideAudioVolumeProgressBar() {
        for (Cell cell : cells) {
            cell.volume.setVisibility(GONE);
        }
    }
}
