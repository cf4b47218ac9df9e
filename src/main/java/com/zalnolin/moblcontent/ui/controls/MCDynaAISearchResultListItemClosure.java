/*
 * Clicking the span broadcasts the learnMoreClicked name through the shared notification center
 * with no object or extra data, so listeners react without holding the span.
 */
package com.zalnolin.moblcontent.ui.controls;

import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotification;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;


// Underlined link span that posts a "learn more" notification when clicked
public final class MCDynaAISearchResultListItemClosure extends ClickableSpan
{
	@Override
	public void onClick(View view)
	{
		FMSNotificationCenter.getInstance().postNotification(
			new FMSNotification("MCDynaAISearchResultListItem.learnMoreClicked", null, null)
		);
	}

	// ******************************************************

	@Override
	public void updateDrawState(TextPaint paint)
	{
		// Overrides the whole draw state without calling the base, so only the underline is
		// applied and the link color is not set here.
		paint.setUnderlineText(true);
	}
}
