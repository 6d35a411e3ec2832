package ads.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that fills its whole area, cropping the video, once {@link #setVideoSize} has told
 * it the video's size (a plain VideoView letterboxes instead). The parent clips what overflows.
 */
public class CropVideoView extends VideoView {
    private int videoWidth;
    private int videoHeight;

    public CropVideoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        if (videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The larger of the two scales covers the area; the other side overflows and is cropped.
        float scale = Math.max(w / (float) videoWidth, h / (float) videoHeight);
        setMeasuredDimension(Math.round(videoWidth * scale), Math.round(videoHeight * scale));
    }
}
