/*
 * Checks a picked video and transcodes a clip of at most 30 seconds into an H.264/AAC MP4 under
 * the app's files directory with Media3 Transformer, then verifies it and adds a JPEG poster plus
 * SHA-256 and MD5 digests. compressRepairVideo first calls inspectVideo on the source. It then
 * runs the export on the main thread, where a child coroutine polls progress and a one-slot
 * channel carries the listener's outcome. If the file exceeds 10 MiB it calls itself once in
 * compact mode; otherwise it re-inspects the output on the IO dispatcher. Any failure deletes the
 * output and poster files.
 */
package com.weltabex.oa.repair

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.Serializable
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Result of a finished compression: path and poster are absolute file paths, sha256 is lowercase
 * hex, md5 is Base64, and sourceBytes is the original file's size.
 */
data class RepairVideo(val path: String, val poster: String, val durationMs: Long, val bytes: Long, val sourceBytes: Long, val width: Int, val height: Int, val sha256: String, val md5: String, val hasAudio: Boolean) : Serializable

/**
 * 10 MiB, that is 10,485,760 bytes, the largest output accepted.
 */
internal const val REPAIR_VIDEO_LIMIT_BYTES = 10L * 1024 * 1024
/**
 * Longest clip accepted, 30 seconds.
 */
internal const val REPAIR_VIDEO_LIMIT_MS = 30_000L

/**
 * Reads duration, size, rotation and audio presence from metadata and rejects unreadable or
 * oversized sources via require, which throws IllegalArgumentException with a user-facing message.
 */
fun inspectVideo(context: Context, uri: Uri): VideoInfo {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, uri)
        // Prefers the asset descriptor's declared length and falls back to the stat size when that
        // length is unknown (negative); if no descriptor opens, size is 0, which still passes the
        // 500 MB check.
        val size = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { file ->
            if (file.length >= 0) file.length else file.parcelFileDescriptor.statSize
        } ?: 0L
        val info = VideoInfo(
            durationMs = retriever.extractLong(MediaMetadataRetriever.METADATA_KEY_DURATION),
            width = retriever.extractLong(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
            height = retriever.extractLong(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
            rotationDegrees = retriever.extractLong(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt(),
            hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes",
            bytes = size
        )
        // Missing metadata becomes 0 through extractLong, so an unreadable file fails here.
        require(info.durationMs > 0 && info.width > 0 && info.height > 0) { "无法读取视频，请重新选择" }
        // 500 MiB equals 524,288,000 bytes.
        require(info.bytes <= 500L * 1024 * 1024) { "原视频超过500MB，请先选取较短片段" }
        return info
    } finally {
        retriever.release()
    }
}

/**
 * Transcodes [startMs, endMs) of the source, where a null endMs means the full duration;
 * onProgress receives percentages, starting at 0 and ending at 100 on success.
 */
suspend fun compressRepairVideo(
    context: Context,
    uri: Uri,
    startMs: Long = 0L,
    endMs: Long? = null,
    compactFallback: Boolean = false,
    onProgress: (Int) -> Unit = {}
): RepairVideo {
    // Metadata reads block, so they run on the IO dispatcher.
    val source = withContext(Dispatchers.IO) { inspectVideo(context, uri) }
    val requestedEnd = endMs ?: source.durationMs
    // Example: a 45,000 ms source with startMs 10,000 and endMs null gives a 35,000 ms span and is
    // rejected; endMs 40,000 passes.
    require(startMs >= 0 && requestedEnd <= source.durationMs && requestedEnd > startMs && requestedEnd - startMs <= REPAIR_VIDEO_LIMIT_MS) {
        "请选择不超过30秒的视频片段"
    }
    // Each call writes a fresh UUID-named MP4, with a JPEG poster of the same base name beside it.
    val outputDir = File(context.filesDir, "repair_videos").apply { mkdirs() }
    val output = File(outputDir, "${UUID.randomUUID()}.mp4")
    val cover = File(outputDir, "${output.nameWithoutExtension}.jpg")
    return try {
        // The 180-second limit covers only the export; verification and hashing below are not
        // timed.
        withTimeout(180_000) {
            // The Transformer is built, started, polled and cancelled on the main thread, so its
            // listener callbacks arrive on that same looper.
            withContext(Dispatchers.Main.immediate) {
                // Capacity 1 lets the listener's trySend succeed without suspending; null means
                // success and a Throwable means failure.
                val result = Channel<Throwable?>(capacity = 1)
                val encoderFactory = DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder()
                            .setBitrate(if (compactFallback) 800_000 else 1_200_000)
                            .build()
                    ).setRequestedAudioEncoderSettings(
                        AudioEncoderSettings.Builder()
                            .setBitrate(64_000)
                            .build()
                    ).build()
                val transformer = Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoderFactory)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            result.trySend(null)
                        }

                        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                            result.trySend(exportException)
                        }
                    }).build()
                val clipping = MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .setEndPositionMs(requestedEnd)
                    .build()
                // Example: 1920x1080 gives 720, or 540 in compact mode; a 480x640 source keeps
                // 480, so the video is never upscaled.
                val targetShortSide = minOf(source.width, source.height, if (compactFallback) 540 else 720)
                val mediaItem = MediaItem.Builder()
                    .setUri(uri)
                    .setClippingConfiguration(clipping)
                    .build()
                // No audio effects are applied; video is scaled to the target short side and
                // frame-dropped toward 30 fps.
                val effectItem = EditedMediaItem.Builder(mediaItem)
                    .setEffects(
                        Effects(
                            emptyList(),
                            listOf(Presentation.createForShortSide(targetShortSide), FrameDropEffect.createDefaultFrameDropEffect(30f))
                        )
                    )
                    .build()
                val composition = Composition.Builder(
                    EditedMediaItemSequence.Builder(effectItem).build()
                ).setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL).build()
                // Declared outside try so finally can stop polling even if start throws.
                var progressJob: Job? = null
                try {
                    onProgress(0)
                    transformer.start(composition, output.absolutePath)
                    // Poll the transformer for progress until the export finishes.
                    progressJob = launch {
                        val holder = ProgressHolder()
                        while (isActive) {
                            // Progress is reported only when the state is available; otherwise the
                            // loop just waits another 250 ms.
                            if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) onProgress(holder.progress)
                            delay(250)
                        }
                    }
                    // Suspends until the listener sends; an ExportException is rethrown and
                    // reaches the generic catch below.
                    result.receive()?.let { throw it }
                } finally {
                    // Polling stops first, then the transformer is cancelled and the channel
                    // closed, on both success and failure.
                    progressJob?.cancel()
                    transformer.cancel()
                    result.close()
                }
            }
        }
        // Too large: retry once with the lower bitrate and resolution.
        if (output.length() > REPAIR_VIDEO_LIMIT_BYTES && !compactFallback) {
            // Passing requestedEnd and compactFallback=true bounds this to one retry; the nested
            // call writes its own new files.
            output.delete(); cover.delete(); return compressRepairVideo(context, uri, startMs, requestedEnd, true, onProgress)
        }
        withContext(Dispatchers.IO) {
            // The range 1..limit also rejects an empty output file.
            require(output.isFile && output.length() in 1..REPAIR_VIDEO_LIMIT_BYTES) { "压缩后视频仍超过10MB，请选取较短片段" }
            val final = inspectVideo(context, Uri.fromFile(output))
            // Audio may be missing from the output only if the source had none.
            require(!source.hasAudio || final.hasAudio) { "视频声音未能保留，请重新选择" }
            // Allows 250 ms of container overrun, so up to 30,250 ms.
            require(final.durationMs <= REPAIR_VIDEO_LIMIT_MS + 250) { "视频超过30秒，请重新选取片段" }
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(output.absolutePath)
                // single() throws unless exactly one video track exists, and that error's message
                // is then surfaced.
                val videoMime = (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
                    .filterNotNull()
                    .filter { it.startsWith("video/") }
                    .single()
                require(videoMime == MimeTypes.VIDEO_H264) { "视频格式不兼容，请重试" }
            } finally {
                extractor.release()
            }
            MediaMetadataRetriever().run {
                try {
                    setDataSource(output.absolutePath)
                    // Takes the frame at time 0; a null frame fails the whole compression.
                    val bitmap = getFrameAtTime(0L) ?: throw IllegalArgumentException("视频封面生成失败，请重试")
                    cover.outputStream().use { fileOutput ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutput)
                    }
                    bitmap.recycle()
                } finally {
                    release()
                }
            }
            // Both digests are fed from one pass over the file in 64 KiB chunks.
            val digest = MessageDigest.getInstance("SHA-256")
            val md5 = MessageDigest.getInstance("MD5")
            output.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // read returns -1 at end of stream; takeIf turns that into null, which breaks
                    // the loop.
                    val read = input.read(buffer).takeIf { it >= 0 } ?: break
                    digest.update(buffer, 0, read)
                    md5.update(buffer, 0, read)
                }
            }
            onProgress(100)
            // SHA-256 is formatted as 64 lowercase hex characters and MD5 as Base64 without line
            // breaks.
            RepairVideo(
                output.absolutePath,
                cover.absolutePath,
                final.durationMs,
                output.length(),
                source.bytes,
                final.width,
                final.height,
                digest.digest().joinToString("") { "%02x".format(it) },
                Base64.encodeToString(md5.digest(), Base64.NO_WRAP),
                final.hasAudio
            )
        }
    } catch (exception: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so it must be caught first;
        // here it becomes an ordinary error instead of cancelling the caller.
        output.delete(); cover.delete(); throw IllegalArgumentException("视频压缩超时，请选择较短片段", exception)
    } catch (exception: CancellationException) {
        // Other cancellations are rethrown unchanged so coroutine cancellation still propagates.
        output.delete(); cover.delete(); throw exception
    } catch (exception: Exception) {
        // Keeps the original message, such as a require text, and falls back to a generic one when
        // it is null.
        output.delete(); cover.delete(); throw IllegalArgumentException(exception.message ?: "视频压缩失败，请选择其他视频", exception)
    }
}

/**
 * Missing or non-numeric metadata yields 0; for rotation that means 0 degrees.
 */
private fun MediaMetadataRetriever.extractLong(key: Int): Long = extractMetadata(key)?.toLongOrNull() ?: 0L
