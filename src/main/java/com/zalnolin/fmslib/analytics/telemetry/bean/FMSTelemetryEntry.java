package com.zalnolin.fmslib.analytics.telemetry.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A telemetry entry waiting for upload: its identifier, ISO 8601 date, name, a note and its details.
 */
public class FMSTelemetryEntry {
    private String identifier;
    private String date;
    private String name;
    private String note;
    /**
     * Starts empty, so loadAllWithDetails can add details straight into it.
     */
    private List<FMSTelemetryDetail> details = new ArrayList<>();

    public FMSTelemetryEntry(String identifier, String date, String name, String note) {
        this.identifier = identifier;
        this.date = date;
        this.name = name;
        this.note = note;
    }

    public String getIdentifier() { return identifier; }

    public String getDate() { return date; }

    public String getName() { return name; }

    public String getNote() { return note; }

    public List<FMSTelemetryDetail> getDetails() { return details; }

    public void setDetails(List<FMSTelemetryDetail> details) { this.details = details; }

    /** The entry as it is uploaded: identifier, date, name and the details as an object. */
    public JSONObject dictionaryForJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null identifier, date or name is
        // left out of the JSON.
        json.put("identifier", identifier);
        json.put("date", date);
        json.put("name", name);
        // A null or empty note is left out rather than sent as "".
        if (note != null && !note.isEmpty()) {
            json.put("note", note);
        }
        JSONObject detailsJSON = new JSONObject();
        for (FMSTelemetryDetail detail : details) {
            // If two details share a key, the later one replaces the earlier one.
            detailsJSON.put(detail.getKey(), detail.getValue());
        }
        json.put("details", detailsJSON);
        return json;
    }
}
