package com.garbevel

/**
 * Aggregate earning totals returned by [EarningsStore.snapshot]. The four windows are summed
 * from the Int day_ keys; lifetime is the stored Long total.
 */
data class EarningsSnapshot(
    val today: Int,
    val week: Int,
    val month: Int,
    val year: Int,
    val lifetime: Long,
    val firstRecordIso: String?,
    val updatedAtMs: Long
)
