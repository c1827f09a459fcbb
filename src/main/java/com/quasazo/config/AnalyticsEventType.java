package com.quasazo.config;

/**
 * Analytics events; the value is the event name logged. No event is logged yet.
 */
public enum AnalyticsEventType {
    ;

    private final String value;

    AnalyticsEventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
