/*
 * Gives every ad view of the current activity one shared parent. A full-size RelativeLayout is
 * laid over the content on first use and found again later by its tag.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenvabex.modules.ModuleProvider;

/**
 * The frame that holds the ad views (banner container, splash) over the current activity.
 */
public class AdsUtils {

    private static final String SDK_VIEW_FRAME_TAG = "sdk_view_frame";

    /**
     * The frame laid over the current activity's content, one per activity: created on the first
     * call and added to the content with MATCH_PARENT, then found again by its tag. It is a
     * RelativeLayout because BannerAds places its container in it with RelativeLayout rules
     * (top or bottom).
     */
    public static RelativeLayout getSDKViewFrame() {
        // Needs ModuleProvider to hold an activity, and since it touches views it belongs on the
        // UI thread.
        Activity activity = ModuleProvider.get().getActivity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout frame = content.findViewWithTag(SDK_VIEW_FRAME_TAG);
        if (frame == null) {
            frame = new RelativeLayout(activity);
            frame.setTag(SDK_VIEW_FRAME_TAG);
            // Added as the content's last child, so it is drawn over the game's own views.
            content.addView(frame, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return frame;
    }
}
