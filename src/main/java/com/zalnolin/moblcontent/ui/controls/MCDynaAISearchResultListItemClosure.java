package com.zalnolin.moblcontent.ui.controls;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.MenuHostHelper;

// Underlined link span that posts a "learn more" notification when clicked
public final class MCDynaAISearchResultListItemClosure extends ClickableSpan
{
	@Override
	public void onClick(View view)
	{
		MenuHostHelper.getInstance().postNotification(
			new MenuHostHelper("MCDynaAISearchResultListItem.learnMoreClicked", null, null, 21)
		);
	}

	// ******************************************************

	@Override
	public void updateDrawState(TextPaint paint)
	{
		paint.setUnderlineText(true);
	}
}
