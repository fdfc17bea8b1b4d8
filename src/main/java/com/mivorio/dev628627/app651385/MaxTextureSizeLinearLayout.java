/*
 * A LinearLayout that reads the canvas's maximum bitmap size on its first hardware-accelerated
 * draw and stores it in the static MaxTextureSize fields, then turns drawing off.
 */
package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing must be enabled for the size probe to
		// run.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&(canvas.isHardwareAccelerated())) {
			MaxTextureSize.width = canvas.getMaximumBitmapWidth();
			MaxTextureSize.height = canvas.getMaximumBitmapHeight();
		}
		// Drawing is switched off after the first pass, so the probe runs once per view even if
		// that canvas was not hardware accelerated.
		setWillNotDraw(true);
	}

}
