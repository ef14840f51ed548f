package com.weltabex.oa.repair

/** 视频信息: 时长、尺寸、旋转角度、是否有音轨、字节数. */
data class VideoInfo(val durationMs: Long, val width: Int, val height: Int, val rotationDegrees: Int, val hasAudio: Boolean, val bytes: Long)
