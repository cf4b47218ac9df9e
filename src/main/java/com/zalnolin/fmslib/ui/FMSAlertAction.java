package com.zalnolin.fmslib.ui;

/**
 * A button of an {@link FMSAlertController}: its title, its style and what it does when tapped.
 */
public class FMSAlertAction {
    public enum FMSAlertActionStyle {
        FMSAlertActionStyleDefault,
        FMSAlertActionStyleCancel,
        FMSAlertActionStyleDestructive
    }

    public interface FMSAlertActionHandler {
        void handler(FMSAlertAction action);
    }

    public final String title;
    public final int titleId;
    public final FMSAlertActionStyle style;
    public final FMSAlertActionHandler handler;

    public FMSAlertAction(final String title, final FMSAlertActionStyle style, final FMSAlertActionHandler handler) {
        this.title = title;
        // 0 means no resource; getTitle then uses title.
        this.titleId = 0;
        this.style = style;
        this.handler = handler;
    }

    /**
     * @param titleId A string resource for the title.
     */
    public FMSAlertAction(final int titleId, final FMSAlertActionStyle style, final FMSAlertActionHandler handler) {
        // A null title makes getTitle look up titleId.
        this.title = null;
        this.titleId = titleId;
        this.style = style;
        this.handler = handler;
    }

    public String getTitle(final android.content.Context context) {
        // With a null title and a titleId of 0, getString throws Resources.NotFoundException.
        return title != null ? title : context.getString(titleId);
    }
}
