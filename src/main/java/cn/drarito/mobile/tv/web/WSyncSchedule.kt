package cn.drarito.mobile.tv.web

import json.ApiName

data class WSyncSchedule (
    @ApiName("Channel")
    val WChannel: WChannel,
    val CurrentCount: Int,
    val ResultCode: Int,
    val ResultDesc: String,
    @ApiName("ScheduleList")
    val WScheduleList: List<WSchedule>,
    val TotalCount: Int,
    val UserToken: String,
)
