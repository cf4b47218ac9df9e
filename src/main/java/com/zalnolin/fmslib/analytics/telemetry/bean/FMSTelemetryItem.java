/*
 * Holder for one item row; the name-only constructor leaves the id null until ItemFactory.insert
 * sets it.
 */
package com.zalnolin.fmslib.analytics.telemetry.bean;

/**
 * A kind of telemetry entry, known by its name.
 */
public class FMSTelemetryItem {
    private Long id;
    private String name;

    public FMSTelemetryItem(String name) {
        this.name = name;
    }

    public FMSTelemetryItem(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getName() { return name; }
}
