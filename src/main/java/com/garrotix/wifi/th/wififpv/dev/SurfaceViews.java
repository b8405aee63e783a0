/*
 * A SurfaceView that paints each frame it is given straight onto its surface, stretched to fill
 * the view.
 */
package com.garrotix.wifi.th.wififpv.dev;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A surface that shows the camera's frames.
 */
public class SurfaceViews extends SurfaceView {

    public SurfaceViews(Context context) {
        super(context);
    }

    /**
     * Draws the frame scaled to the view. Nothing is drawn while the surface has no canvas.
     */
    public void SetBitmap(Bitmap bitmap) {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        // A null source rectangle takes the whole bitmap and the target is the full view, so the
        // frame is stretched without keeping its aspect ratio.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        holder.unlockCanvasAndPost(canvas);
    }
}
