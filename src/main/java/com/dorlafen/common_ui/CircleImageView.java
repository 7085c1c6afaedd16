/*
 * Clips drawing to a circle whose diameter is the view's shorter side; the path is rebuilt on
 * every draw, so it follows size changes.
 */
package com.dorlafen.common_ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image clipped to the largest centred circle.
 */
public class CircleImageView extends ImageView {
	private Path mpath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mpath.reset();
		// For a 200 x 120 view the circle is centred at (100, 60) with radius 60, so 40 px on the
		// left and right are cut off.
		mpath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore keep the clip limited to this view's own drawing.
		canvas.save();
		canvas.clipPath(mpath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
