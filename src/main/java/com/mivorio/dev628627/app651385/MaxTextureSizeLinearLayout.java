package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context paramContext,
			AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		// ViewGroups skip onDraw by default; this lets the first draw run.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
	{
		super(paramContext, paramAttributeSet, paramInt);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas paramCanvas)
	{
		super.onDraw(paramCanvas);
		// Limits are read only from a hardware-accelerated canvas on API 14 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&(paramCanvas.isHardwareAccelerated())) {
			MaxTextureSize.width = paramCanvas.getMaximumBitmapWidth();
			MaxTextureSize.height = paramCanvas.getMaximumBitmapHeight();
		}
		// Drawing is turned off after the first frame whether or not the limits were read.
		setWillNotDraw(true);
	}

}
