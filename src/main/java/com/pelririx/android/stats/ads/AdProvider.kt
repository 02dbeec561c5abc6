package com.pelririx.android.stats.ads

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * An ad platform, named by its tag; the providers are in app.ads and pass null for the marker.
 */
abstract class AdProvider(val tag: String, @Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?)
