/*
 * Names the analytics event for opening an informational document, its key and the allowed values,
 * and logs the event through FMSAnalyticsManager.
 */
package com.zalnolin.acog.indicateddeliveries.utils;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;

/**
 * Telemetry events of the indicated-deliveries calculator.
 */
public class TelemetryEventsUtility {

    public static final String eShowedDocument = "id_showed_document";
    public static final String kDocument = "document";

    public static final String vShowedDocumentAbout = "about";
    public static final String vShowedDocumentAcknowledgements = "acknowledgements";
    public static final String vShowedDocumentDisclaimer = "disclaimer";
    public static final String vShowedDocumentHelp = "help";
    public static final String vShowedDocumentTerms = "definition_of_terms";

    /**
     * Pass one of the v constants so events match; for example, help logs event id_showed_document
     * with document set to help.
     */
    public static void addShowedDocumentEvent(String document) {
        FMSAnalyticsManager.addEntry(eShowedDocument, kDocument, document);
    }
}
