/*
 * Draws a rotatable dial image scaled to the view's width. Each frame first clears the view where
 * the mask is opaque, then draws two bitmaps rotated by the current angle. These use DST_OVER, so
 * they fill only pixels that are still transparent. setAngle stores a new angle and requests a
 * redraw, and onSizeChanged supplies the width used for scaling.
 */
package au.com.belmedor.kathakstudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class VolumeMeter extends View {


    /**
     * All three bitmaps are decoded once, when the view is constructed.
     */
    private Bitmap   mImage  = BitmapFactory.decodeResource(getResources(), R.drawable.volume);
    private Bitmap   mEmptyImage  = BitmapFactory.decodeResource(getResources(), R.drawable.playbar_empty);
    private Bitmap   mMask   = BitmapFactory.decodeResource(getResources(), R.drawable.volumemask);
    private int      mPosX   = 0;
    private int      mPosY   = 0;
    private final Paint maskPaint  = new Paint();
    private final Paint imagePaint = new Paint(); // Setup to use DST_OVER
    /**
     * Degrees, as Matrix.setRotate expects; 0 draws the images unrotated.
     */
    private float    angle = 0.f;
    /**
     * Set from mImage's width and used both for the scale factor and as the rotation pivot.
     */
    private float imageWidth = 0;
    /**
     * Defaults of 1 stand until onSizeChanged reports the real size.
     */
    private float viewWidth = 1.0f;
    private float viewHeight = 1.0f;
    public VolumeMeter(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // DST_OUT erases existing pixels wherever the mask bitmap is opaque.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // DST_OVER places the source behind what is already drawn, so it shows only through
        // transparent pixels.
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        imageWidth = mImage.getWidth();
    }

    public void setAngle(float val) {
        angle = val;
        invalidate();
    }

    @Override
    protected  void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public void onDraw (Canvas canvas) {
        super.onDraw(canvas);


        // Save the current matrix
        canvas .save();

        //Set the scaling relative to the view size.
        float scaleX = viewWidth / imageWidth;

        // Scaling both axes by the width ratio keeps the aspect ratio, so a 300 px view and a 600
        // px image give 0.5 on both axes.
        canvas.scale(scaleX, scaleX);




        // The pivot is (imageWidth/2, imageWidth/2), which is the image centre only when the image
        // is square.
        Matrix matrix = new Matrix();


        // Calculate a rotation matrix and center the image on
        // the canvas
        matrix.setRotate(angle, imageWidth / 2.f, imageWidth / 2.f);

        // Draw the contents
        canvas.drawBitmap(mMask, 0, 0, maskPaint);
        // With DST_OVER, mEmptyImage is drawn first and so ends up in front of mImage, which fills
        // only what remains transparent.
        canvas.drawBitmap(mEmptyImage, matrix, imagePaint);
        canvas.drawBitmap(mImage, matrix, imagePaint);




        // Restore the matrix so the next onDraw() works from scratch
        canvas .restore();




    }
}
