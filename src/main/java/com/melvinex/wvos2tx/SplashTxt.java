/*
 * Animates a gradient shader across a text view's glyphs by shifting it a fifth of the view's
 * width every 100 ms. onSizeChanged builds the gradient and matrix once, and onDraw animates only
 * after that, scheduling its own next redraw.
 */
package com.melvinex.wvos2tx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class SplashTxt extends TextView {
    Paint mPaint1, mPaint2;
    LinearGradient mLineraGradient;
    Matrix matrix;
    int mViewWidth;
    int mTranslate;

    public SplashTxt(Context context) {
        super(context);
    }

    public SplashTxt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashTxt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SplashTxt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (matrix != null) {
            // With a width of 100 the offset runs 20, 40, up to 200, then 220 exceeds 200 and
            // wraps to -100, so it sweeps from one width left to two widths right.
            mTranslate += mViewWidth / 5;
            if (mTranslate > 2 * mViewWidth) {
                mTranslate = -mViewWidth;
            }

            matrix.setTranslate(mTranslate, 0);
            mLineraGradient.setLocalMatrix(matrix);
            postInvalidateDelayed(100);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the first positive width is used; later resizes keep the original gradient.
        if (mViewWidth == 0) {
            mViewWidth = getMeasuredWidth();
            if (mViewWidth > 0) {
                mPaint1 = getPaint();
                mLineraGradient = new LinearGradient(0, 0, mViewWidth, 0, new int[]{Color.WHITE, Color.WHITE, Color.WHITE}, null, Shader.TileMode.CLAMP);
                mPaint1.setShader(mLineraGradient);
                matrix = new Matrix();
            }
        }
    }
}
