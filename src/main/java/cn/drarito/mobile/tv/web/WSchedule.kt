/*
 * Holds one schedule entry as immutable values.
 */
package cn.drarito.mobile.tv.web

/**
 * Start appears both as date and time strings and as an Int timestamp; no field is nullable.
 */
data class WSchedule(
    val DispFlag: Int,
    val Duration: String,
    val EndTimestamp: Int,
    val Name: String,
    val ScheduleID: String,
    val ScheduleType: Int,
    val StartDate: String,
    val StartTime: String,
    val StartTimestamp: Int,
    val Status: Int,
    val WatermarkPos: Int,
    val WatermarkURI: String,
)
