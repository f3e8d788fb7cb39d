package com.vallerel.core.api.range;

/**
 * Range JSON Format setting.
 */
public enum RangeJsonFormat {
    /**
     * String form. e.g. "5-7", "2"
     */
    STRING,

    /**
     * Object form. e.g. {"min": 5, "max": 7}
     */
    OBJECT
}
