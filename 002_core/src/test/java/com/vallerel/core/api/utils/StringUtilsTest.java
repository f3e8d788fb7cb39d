package com.vallerel.core.api.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A new version is later than the current one by its first differing segment, else by its extra segments. */
class StringUtilsTest {

    @Test
    void theNewVersionIsLaterOnlyWhenItIsNewer() {
        assertTrue(StringUtils.isLaterVersion("1.2", "1.3"));
        assertFalse(StringUtils.isLaterVersion("1.3", "1.2"));
        assertTrue(StringUtils.isLaterVersion("1.2", "1.2.1"));
        assertFalse(StringUtils.isLaterVersion("1.2.1", "1.2"));
        assertFalse(StringUtils.isLaterVersion("1.3", "1.2.9"));
    }
}
