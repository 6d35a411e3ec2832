/*
 * Wraps an ad view in a full-screen black dialog owned by the given Activity, moving the view out
 * of any parent it still has before showing it.
 */
package ads.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** A dialog that covers the whole screen and shows the given view. */
public class FullscreenAdDialog extends Dialog {

    public FullscreenAdDialog(Activity activity, View content) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // A view can have only one parent, and setContentView throws IllegalStateException for a
        // view still attached elsewhere, so it is detached first.
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        setContentView(content);
        Window w = getWindow();
        // getWindow can return null; size and background are applied only when a window exists.
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }
}
