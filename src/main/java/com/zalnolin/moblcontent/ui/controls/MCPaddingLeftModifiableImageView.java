package com.zalnolin.moblcontent.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Keep;

// Image view whose left padding can be set through a kept setter, so it can be called by name

public class MCPaddingLeftModifiableImageView extends ImageView
{
	public MCPaddingLeftModifiableImageView(Context context, AttributeSet attr)
	{
		super(context, attr);
	}

	// ******************************************************

	@Keep
	public void setPaddingLeft(int val)
	{
		// Only the left padding changes; the other three sides are read back and kept as they are.
		setPadding(val, getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}
}
