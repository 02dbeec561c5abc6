package com.pelririx.android.stats.exceptions

/**
 * Reports a null or empty ad unit; the ad dispatch methods only log it.
 */
class AdUnitException(message: String) : Exception(message)
