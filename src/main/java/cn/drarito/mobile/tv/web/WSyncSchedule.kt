/*
 * Gson maps a schedule response onto this class, reading the JSON keys Channel and ScheduleList
 * into WChannel and WScheduleList, alongside counts, result status and token.
 */
package cn.drarito.mobile.tv.web

import com.google.gson.annotations.SerializedName

data class WSyncSchedule (
    @SerializedName("Channel")
    val WChannel: WChannel,
    val CurrentCount: Int,
    val ResultCode: Int,
    val ResultDesc: String,
    @SerializedName("ScheduleList")
    val WScheduleList: List<WSchedule>,
    val TotalCount: Int,
    val UserToken: String,
)
