/*
 * Plain holder for one detail row; the id is a boxed Long, so it can stay null until
 * DetailsFactory.insertInTx sets the row id.
 */
package com.zalnolin.fmslib.analytics.telemetry.bean;

/**
 * One key and value of a telemetry entry's details.
 */
public class FMSTelemetryDetail {
    private Long id;
    private String entryIdentifier;
    private String key;
    private String value;

    public FMSTelemetryDetail(Long id, String entryIdentifier, String key, String value) {
        this.id = id;
        this.entryIdentifier = entryIdentifier;
        this.key = key;
        this.value = value;
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    /**
     * Links the detail to its entry; loadAllWithDetails groups details by this value.
     */
    public String getEntryIdentifier() { return entryIdentifier; }

    public String getKey() { return key; }

    public String getValue() { return value; }
}
