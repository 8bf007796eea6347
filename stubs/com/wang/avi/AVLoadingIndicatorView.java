// Stand-in for com.wang.avi.AVLoadingIndicatorView, which no registry here serves: a plain View
// that draws its background in place of the animation.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws no animation, unlike the library's view.
 */
public class AVLoadingIndicatorView extends View {
    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
