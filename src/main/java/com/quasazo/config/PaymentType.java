package com.quasazo.config;

/**
 * Premium products; the value is the in-app product id (SKU).
 */
public enum PaymentType {
    ONE_MONTH("premium_one_month");

    private final String value;

    PaymentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
