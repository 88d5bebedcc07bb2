/*
 * Draws a heart that fills from the bottom: a full red heart is centered on a background
 * rectangle, then a slice of a darker heart, cut by setFillValue from a value of 0 to 9, is drawn
 * over its lower part with a color tint. Both bitmaps are scaled once to a 200dp square in init,
 * and onSizeChanged keeps the center point that places them.
 */
package sa.zallarex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import sa.zallarex.R;

public class HeartProgressView extends View {
    /**
     * Inclusive bounds for setFillValue; values outside are clamped, so 12 acts as 9 and -3 as 0.
     */
    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 9;

    private int mValue;
    private float mY;
    private float mHeight;

    private Bitmap mHeart;
    private Bitmap mDarkHeart;
    private Bitmap mPartHeart;
    private Paint mPaint;
    private Paint mBackgroundPaint;

    PorterDuffColorFilter porterDuffColorFilter;
    PorterDuffXfermode porterDuffXfermode;

    public HeartProgressView(Context context) {
        super(context);
        init();
    }

    PointF centerPoint = new PointF();

    public HeartProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 200dp in pixels, e.g. 400 at density 2, giving the square heart size that the
        // adjustValues example uses.
        int mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        mHeart = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.heart_red), mSize, mSize, false);
        mDarkHeart = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.heart_darkred), mSize, mSize, false);


        mPaint = new Paint();

        porterDuffColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.nancy_primary), PorterDuff.Mode.MULTIPLY);
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);


        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(getResources().getColor(R.color.nancy_text));
        // getHeight is 0 before layout; adjustValues replaces both fields on the first
        // setFillValue.
        mHeight = getHeight();
        mY = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division, so a 301-pixel width centers at 150.
        centerPoint.x = getWidth() / 2;
        centerPoint.y = getHeight() / 2;
    }

    public void setFillValue(int value) {
        adjustValues(value);
        invalidate();
    }

    /**
     * mValue is clamped to 0 to 9 and the heights are in heart pixels, so 9 fills the whole heart.
     * With a heart of 400 and value 3: mHeight = 3/9*400 - 1 ≈ 132.3 and mY ≈ 266.7, cropping rows
     * 266 to 398 of mDarkHeart.
     */
    private void adjustValues(int value) {
        mValue = Math.min(MAX_VALUE, Math.max(MIN_VALUE, value));
        // Value 0 gives 0 and falls to the 1-pixel minimum; value 9 with a 400 heart gives 400 - 1
        // = 399.
        mHeight = (float) mValue / MAX_VALUE * mDarkHeart.getHeight() > 1 ? (float) mValue / MAX_VALUE * mDarkHeart.getHeight() - 1 : 1;
        // For value 9, 400 - 399 = 1 is not above 1 and stays 1, so rows 1 to 399 are cut; for
        // value 0, mY = 400 - 1 - 1 = 398.
        mY = mDarkHeart.getHeight() - mHeight > 1 ? mDarkHeart.getHeight() - mHeight - 1 : 1;
        // The crop stays within mDarkHeart's square, whatever the view's size.
        mPartHeart = Bitmap.createBitmap(mDarkHeart, 0, (int) mY, mDarkHeart.getWidth(), (int) mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = 0;
        int top = 0;
        int width = getWidth();
        int height = getHeight();

        // Fills the whole view with the background color first, so it sits behind both hearts.
        canvas.drawRect(left, top, width, height, mBackgroundPaint);

        // Draw the full heart image centered in the view
        canvas.drawBitmap(mHeart, centerPoint.x - mHeart.getWidth() / 2, centerPoint.y - mHeart.getHeight() / 2, null);

        // The tint is multiplied into the dark slice only; the full heart is drawn with a null
        // paint and keeps its own colors.
        mPaint.setColorFilter(porterDuffColorFilter);

        // Null until setFillValue is first called, so a fresh view shows only the full heart.
        if (mPartHeart != null) {
            // Drawn at mY below the centered heart's top, over its lower part.
            canvas.drawBitmap(mPartHeart, centerPoint.x - mHeart.getWidth() / 2, centerPoint.y - mHeart.getHeight() / 2 + mY, mPaint);
        }
    }


}
