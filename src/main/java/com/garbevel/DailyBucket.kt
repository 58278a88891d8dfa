/*
 * Holds one immutable record pairing a date string with an integer php value.
 */
package com.garbevel

/**
 * Being a data class, equality and hashCode compare both date and php.
 */
data class DailyBucket(
    val date: String,
    val php: Int
)
