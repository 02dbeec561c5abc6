/*
 * Checks from Java that both id setters write their values into the SDK's prefs file. setApId
 * takes no context, so the application context is set on the singleton first.
 */
package com.pelririx.android.stats;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;

/**
 * setApId and setAcId are errors for Kotlin callers but stay callable from Java.
 */
public class DeprecatedIdsTest extends StatsTestBase {

    @Test
    @SuppressWarnings("deprecation")
    public void theIdsAreStoredInPrefs() {
        PelririxStats.INSTANCE.setApplicationContext(getApp());
        PelririxStats.INSTANCE.setApId("java-apid");
        PelririxStats.INSTANCE.setAcId(getApp(), "java-acid");
        SharedPreferences prefs = getApp().getSharedPreferences("pelririx_stats_pref", 0);
        assertEquals("java-apid", prefs.getString("apid", null));
        assertEquals("java-acid", prefs.getString("acid", null));
    }
}
