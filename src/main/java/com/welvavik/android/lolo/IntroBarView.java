/*
 * Draws a horizontal bar in four equal quarters, animates it from 0 to 100 percent and then runs a
 * callback. init() must run before start() or any draw, because it sets the palette, the paint and
 * the end callback. start() drives the percent through the setWidthPercent setter, which stores
 * the value and invalidates. onDraw then paints finished quarters in solid palette colors and the
 * growing quarter in a blend from getColor.
 */
package com.welvavik.android.lolo;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class IntroBarView extends View {

	/**
	 * Holds five entries: index 0 is only the blend start for the first quarter, and index i+1 is
	 * quarter i's final color.
	 */
	private int[] colors;

	private Paint paint;

	private int widthPercent;

    private Runnable endCallback;

	public IntroBarView(Context context) {

		super(context);
	}

	public IntroBarView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public IntroBarView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

    public void init(Runnable callback) {

		this.endCallback = callback;

        int white = 0xFFFFFFFF;
        int teal = 0xFF00B7CD;
        int purple = 0xFFA13F97;
        int orange = 0xFFF69333;
        int red = 0xFFEE4060;
        colors = new int[]{white, teal, purple, orange, red};

        paint = new Paint();
        paint.setColor(colors[0]);

		setWidthPercent(0);
	}

    public void start() {

        ObjectAnimator[] anims = new ObjectAnimator[4];
        AccelerateInterpolator interpolator = new AccelerateInterpolator();

        for (int i = 0; i < 4; i++) {

            int width = i * 25;
            // The property name must match setWidthPercent, which the animator finds by
            // reflection. Each step moves 25 points after a 100 ms delay over 300 ms, so the whole
            // run takes about 1.6 s.
            anims[i] = ObjectAnimator.ofInt(this, "widthPercent", width, width + 25);
            anims[i].setInterpolator(interpolator);
            anims[i].setStartDelay(100);
            anims[i].setDuration(300);
        }

        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(anims);

		animSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

                endCallback.run();
			}
		});

		animSet.start();
    }

	public void setWidthPercent(int widthPercent) {

		this.widthPercent = widthPercent;
		this.invalidate();
	}

    // colorIndex: colors index (0~3), percent: 0~100
    private int getColor(int colorIndex, int percent) {

        // Channels are masked but left in their bit positions and blended there, and the final
        // masks drop any fractional spill into lower bits. For example, index 0 at 50 percent
        // gives blue 0xFF*0.5 + 0xCD*0.5 = 230.
        int sColor = colors[colorIndex], sBlue = 0x0000FF & sColor, sGreen = 0x00FF00 & sColor, sRed = 0xFF0000 & sColor;
        int eColor = colors[colorIndex + 1], eBlue = 0x0000FF & eColor, eGreen = 0x00FF00 & eColor, eRed = 0xFF0000 & eColor;
        float ratio1 = percent / 100f, ratio2 = 1 - ratio1;

        int blue = (int) (sBlue * ratio2 + eBlue * ratio1);
        int green = (int) (sGreen * ratio2 + eGreen * ratio1);
        int red = (int) (sRed * ratio2 + eRed * ratio1);

        return 0xFF000000 | (0x0000FF & blue) | (0x00FF00 & green) | (0xFF0000 & red);
    }

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		int wq = w / 4;
		int ws = 0;

		// 25단위로 추진하면서 색상을 지정한다
		for (int i = 0; i < 4; i++) {

			if (widthPercent >= (i + 1) * 25) {

				paint.setColor(colors[i + 1]);
				canvas.drawRect(ws, 0, ws + wq, h, paint);
				canvas.save();
				ws += wq;

			} else if (widthPercent >= i * 25) {

				// Example at widthPercent 60 and width 400: quarters 0 and 1 are full, then wd =
				// 10*400/100 = 40 and percent = 40, so x 200 to 240 is drawn 40 percent of the way
				// from purple to orange.
				int wd = (widthPercent - i * 25) * w / 100;
				int percent = (widthPercent - i * 25) * 4;
				paint.setColor(getColor(i, percent));
				canvas.drawRect(ws, 0, ws + wd, h, paint);
				canvas.save();
			}
		}
	}
}
