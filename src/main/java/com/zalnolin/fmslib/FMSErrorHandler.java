/*
 * Uncaught-exception handler whose behaviour is fixed by the kind chosen at construction, with
 * target cast to a different type per kind. For kind 0 it stores the crash flag first, then logs
 * the error and stack trace, and files an analytics entry. It then hands the error to the
 * application's previous default handler.
 */
package com.zalnolin.fmslib;


import io.sentry.ILogger;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import io.sentry.SentryLevel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;

// Kind 0 records crashes of an FMSApplication; any other kind logs frame measurement errors to a Sentry logger.
public final class FMSErrorHandler implements Thread.UncaughtExceptionHandler {
    public final int handlerKind;
    /**
     * Its required type depends on handlerKind (FMSApplication for 0, ILogger otherwise); a
     * mismatch surfaces as a ClassCastException when an exception arrives.
     */
    public final Object target;

    public FMSErrorHandler(int handlerKind, Object target) {
        this.handlerKind = handlerKind;
        this.target = target;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        switch (this.handlerKind) {
            case 0: {
                FMSApplication application = (FMSApplication)this.target;
                application.getClass();
                // Stored before logging and analytics run; FMSApplication.onCreate reads and
                // clears it on the next launch.
                FMSPreferences.setPreferenceBoolean("FMSApplication", "applicationDidCrash", true);
                FMSLog.log("crash message: ", 1, error);
                LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
                // getMessage may return null, which LinkedHashMap accepts as a value.
                info.put("Error message", error.getMessage());
                StringWriter stringWriter = new StringWriter();
                error.printStackTrace(new PrintWriter(stringWriter));
                String string = stringWriter.toString();
                FMSLog.e(string);
                info.put("Error StackTrace", string);
                FMSAnalyticsManager.addEntry("UncaughtException", info);
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = application.defaultUEH;
                // If no earlier default handler existed, nothing further happens after the crash
                // is recorded.
                if (uncaughtExceptionHandler != null) {
                    uncaughtExceptionHandler.uncaughtException(thread, error);
                }
                return;
            }
            default: {
                ((ILogger)this.target).log(SentryLevel.ERROR, "Error during frames measurements.", error);
            }
        }
    }
}
