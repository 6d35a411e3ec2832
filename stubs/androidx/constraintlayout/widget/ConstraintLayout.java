// Stand-in for androidx.constraintlayout (served only as an AAR): a FrameLayout that keeps the
// constraint fields the code sets; it does not solve constraints.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context) { super(context); }
    public ConstraintLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public int startToStart = -1;
        public int endToEnd = -1;
        public int topToTop = -1;
        public int bottomToBottom = -1;

        public LayoutParams(int width, int height) { super(width, height); }
    }
}
