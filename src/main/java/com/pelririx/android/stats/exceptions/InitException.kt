package com.pelririx.android.stats.exceptions

/**
 * Thrown when the SDK is used before initialise() or without its ids.
 */
class InitException(message: String) : IllegalStateException(message)
