/*
 * transcodeSoftware gives each job a fresh thread, and the volatile worker field is the only
 * cancellation signal: every loop calls isCancelled, which becomes true as soon as worker names
 * another thread or null. run chooses transcode or remux and is the only place that calls
 * onSuccess or onFail, while reportProgress guards the progress calls. In transcode, one extractor
 * feeds the decoder, each decoded frame is copied plane by plane into an encoder input image, and
 * drainEncoder moves the encoder's output into the muxer, starting the muxer once the encoder
 * announces its format. Audio is written last, through a second extractor in copyAudio, into that
 * same muxer.
 */
package cn.drarito.mobile.tv.shorts.file;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import cn.drarito.framework.base.util.Logger;

/**
 * Transcodes a local video into an MP4 for upload, on a worker thread: the video track is decoded
 * and encoded again as H.264 at the given bitrate (in kbps) by MediaCodec, preferring the software
 * codecs, and the audio track is copied as it is. With a bitrate of 0 or less the tracks are only
 * copied into the new file. Only one transcode runs at a time.
 */
public class FileTranscodeUtils {

    private static final String TAG = "FileTranscodeUtils";
    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * The decoder and encoder-input dequeues wait at most 10,000 µs (10 ms) per call, so the loops
     * come back to their isCancelled checks regularly.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Used only when the source format carries no frame rate.
     */
    private static final int DEFAULT_FRAME_RATE = 30;
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so the encoder is asked for one key frame per second of
     * output.
     */
    private static final int I_FRAME_INTERVAL_SECONDS = 1;
    /**
     * 1 MiB reusable sample buffer for remux and copyAudio; each sample read must fit in it.
     */
    private static final int SAMPLE_BUFFER_SIZE = 1024 * 1024;

    /** The thread of the current transcode; a worker that is no longer this one has been cancelled. */
    private volatile Thread worker;

    /** The thread started last, cancelled or not; the next transcode waits for it to finish. */
    private Thread lastWorker;

    /**
     * Starts transcoding srcPath into dstPath (replacing it). The listener gets progress and then
     * onSuccess or onFail, unless cancelTranscode is called first.
     */
    public synchronized void transcodeSoftware(String srcPath, String dstPath, int bitrateKbps, TranscodeListener listener) {
        // Clearing worker first makes the running thread see itself as cancelled at its next
        // check, so it stops calling its listener.
        cancelTranscode();
        // Captured before lastWorker is replaced, so the new thread joins the one started just
        // before it; because each thread in turn joins its own predecessor, two jobs never write
        // at the same time.
        Thread previous = lastWorker;
        worker = new Thread(() -> {
            awaitFinished(previous);
            run(srcPath, dstPath, bitrateKbps, listener);
        }, TAG);
        lastWorker = worker;
        // worker and lastWorker are both set before start, so the new thread finds worker equal to
        // itself from its first isCancelled check.
        worker.start();
    }

    /**
     * A null thread means there has been no earlier job, so there is nothing to wait for.
     */
    private static void awaitFinished(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt ends the wait early; the flag is set again so later code on this
            // thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Stops a running transcode; its listener gets no further calls. */
    public synchronized void cancelTranscode() {
        // No thread is interrupted: the running job notices only at its next isCancelled check,
        // and until then it keeps its files and codecs open; because lastWorker still holds it,
        // the next job waits for it to end.
        worker = null;
    }

    private boolean isCancelled() {
        // Also true after cancelTranscode, which sets worker to null.
        return Thread.currentThread() != worker;
    }

    private void run(String srcPath, String dstPath, int bitrateKbps, TranscodeListener listener) {
        boolean success;
        try {
            // For example, 800 kbps becomes 800,000 bits per second for the encoder; 0 or a
            // negative value takes the remux path.
            success = bitrateKbps > 0
                    ? transcode(srcPath, dstPath, bitrateKbps * 1000, listener)
                    : remux(srcPath, dstPath, listener);
        } catch (Exception e) {
            // Exceptions from either path count as failure; their finally blocks have already
            // released the codecs, extractors and muxer.
            Logger.e(TAG, "transcode failed: " + e.getMessage(), e);
            success = false;
        }
        // A cancelled job reports nothing, not even a success it reached before the check.
        if (isCancelled()) {
            // The output is left as it is: a newer transcode may be about to write the same path.
            return;
        }
        if (success) {
            listener.onSuccess();
        } else {
            // A failed job deletes the partial output before the listener hears about it.
            new File(dstPath).delete();
            listener.onFail();
        }
    }

    /** Copies every video and audio sample into a new MP4. */
    private boolean remux(String srcPath, String dstPath, TranscodeListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            int videoTrack = findTrack(extractor, "video/");
            // Fails before the muxer is created, so this call has not yet written dstPath.
            if (videoTrack < 0) {
                return false;
            }
            MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
            long durationUs = duration(videoFormat);
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The source rotation is carried over as a hint, so players show the copy the same way
            // up.
            muxer.setOrientationHint(rotation(videoFormat));
            // findTrack returns the first match, so at most one video track and one audio track
            // are copied.
            int audioTrack = findTrack(extractor, "audio/");
            // Maps extractor track indices to muxer track indices; tracks that are not selected
            // stay -1 and yield no samples. For example, tracks {video, audio, subtitles} map to
            // {0, 1, -1}.
            int[] trackMap = new int[extractor.getTrackCount()];
            for (int i = 0; i < trackMap.length; i++) {
                trackMap[i] = -1;
                if (i == videoTrack || i == audioTrack) {
                    trackMap[i] = muxer.addTrack(extractor.getTrackFormat(i));
                    extractor.selectTrack(i);
                }
            }
            // Every addTrack call must come before start, and start must come before the first
            // writeSampleData.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int lastPercent = -1;
            while (!isCancelled()) {
                // the buffer is reused: each sample is read from its start
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                // A negative size means every selected track is exhausted.
                if (size < 0) {
                    break;
                }
                int track = extractor.getSampleTrackIndex();
                // Only the sync flag is carried over, as a key-frame flag; see toBufferFlags.
                info.set(0, size, extractor.getSampleTime(), toBufferFlags(extractor.getSampleFlags()));
                muxer.writeSampleData(trackMap[track], buffer, info);
                if (track == videoTrack) {
                    // Progress follows video timestamps only, since audio samples are interleaved
                    // with them.
                    lastPercent = reportProgress(listener, info.presentationTimeUs, durationUs, lastPercent);
                }
                extractor.advance();
            }
            muxer.stop();
            // After a cancel the loop ends early and the muxer is still stopped, but the result is
            // false.
            return !isCancelled();
        } finally {
            // Releasing in the finally block frees the extractor and muxer on every path,
            // including early returns and exceptions.
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** Encodes the video track again at bitrate (bits per second) and copies the audio track. */
    private boolean transcode(String srcPath, String dstPath, int bitrate, TranscodeListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            int videoTrack = findTrack(extractor, "video/");
            if (videoTrack < 0) {
                return false;
            }
            int audioTrack = findTrack(extractor, "audio/");
            MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
            long durationUs = duration(inputFormat);
            // Clearing the lowest bit rounds odd sizes down to even ones, since 4:2:0 chroma
            // halves each dimension; for example, 1081 becomes 1080.
            int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH) & ~1;
            int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT) & ~1;

            decoder = createCodec(inputFormat.getString(MediaFormat.KEY_MIME), false);
            // Asking for flexible YUV 4:2:0 lets getOutputImage expose three planes, which
            // copyImage relies on.
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // No surface is given, so decoded frames come back in buffers that are read as Images.
            decoder.configure(inputFormat, null, null, 0);

            MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // The source frame rate, or 30 when the format has none.
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate(inputFormat));
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
            encoder = createCodec(OUTPUT_MIME, true);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotation(inputFormat));

            decoder.start();
            encoder.start();
            // Only the video track is selected on this extractor; audio is read later through the
            // separate extractor in copyAudio.
            extractor.selectTrack(videoTrack);

            MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();
            // Index 0 holds the muxer's video track and index 1 its audio track; both stay -1
            // until the encoder reports its output format.
            int[] muxerTracks = {-1, -1};
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            int lastPercent = -1;
            // Each pass feeds at most one sample to the decoder, moves at most one decoded frame
            // to the encoder, and drains the encoder, until the encoder emits end of stream.
            while (!encodeDone) {
                if (isCancelled()) {
                    return false;
                }
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            // An empty buffer flagged end of stream tells the decoder that no more
                            // input will come; it later passes the flag on with its output.
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample time becomes the presentation time and comes back as
                            // decodeInfo.presentationTimeUs, which is then given to the encoder
                            // unchanged.
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int index = decoder.dequeueOutputBuffer(decodeInfo, TIMEOUT_US);
                    if (index >= 0) {
                        boolean endOfStream = (decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        // Zero-size outputs, such as a bare end-of-stream buffer, carry no frame
                        // and are only released.
                        if (decodeInfo.size > 0) {
                            Image frame = decoder.getOutputImage(index);
                            // Without an Image for the buffer the frame cannot be copied, so the
                            // whole transcode fails.
                            if (frame == null) {
                                return false;
                            }
                            // May drain encoder output while it waits; a negative index means the
                            // job was cancelled or the encoder has already ended.
                            int encoderIndex = dequeueEncoderInput(encoder, encodeInfo, muxer, muxerTracks, extractor, audioTrack);
                            if (encoderIndex < 0) {
                                return false;
                            }
                            // The whole buffer capacity is queued as the frame size because
                            // copyImage writes through the image planes and produces no byte count
                            // of its own.
                            int capacity = encoder.getInputBuffer(encoderIndex).capacity();
                            copyImage(frame, encoder.getInputImage(encoderIndex));
                            encoder.queueInputBuffer(encoderIndex, 0, capacity, decodeInfo.presentationTimeUs, 0);
                            lastPercent = reportProgress(listener, decodeInfo.presentationTimeUs, durationUs, lastPercent);
                        }
                        // Released without rendering, since no output surface is configured.
                        decoder.releaseOutputBuffer(index, false);
                        if (endOfStream) {
                            // The decoder's end of stream is passed on to the encoder as an empty
                            // flagged buffer that carries the last timestamp.
                            int encoderIndex = dequeueEncoderInput(encoder, encodeInfo, muxer, muxerTracks, extractor, audioTrack);
                            if (encoderIndex < 0) {
                                return false;
                            }
                            encoder.queueInputBuffer(encoderIndex, 0, 0, decodeInfo.presentationTimeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decodeDone = true;
                        }
                    }
                }
                // Drained on every pass, not only while waiting for input, so encoded output keeps
                // flowing into the muxer.
                encodeDone = drainEncoder(encoder, encodeInfo, muxer, muxerTracks, extractor, audioTrack);
            }
            // If the encoder never reported a format, the muxer was never started and no video was
            // written.
            if (muxerTracks[0] < 0) {
                return false;
            }
            // Audio is added only after all the video, into the already started muxer, on the
            // track that drainEncoder added.
            if (audioTrack >= 0 && !copyAudio(srcPath, audioTrack, muxer, muxerTracks[1])) {
                return false;
            }
            muxer.stop();
            return true;
        } finally {
            extractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** Waits for a free encoder input buffer, draining the encoder meanwhile so it cannot stall. */
    private int dequeueEncoderInput(MediaCodec encoder, MediaCodec.BufferInfo info, MediaMuxer muxer, int[] muxerTracks,
            MediaExtractor extractor, int audioTrack) {
        // Alternates between asking for an input buffer and draining output, because an encoder
        // whose output is not taken may stop handing out inputs.
        while (!isCancelled()) {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                return index;
            }
            // An encoder that has already reached end of stream will accept no more frames, so the
            // caller gets -1.
            if (drainEncoder(encoder, info, muxer, muxerTracks, extractor, audioTrack)) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Writes the encoder's finished output to the muxer. When the encoder announces its output
     * format, the video and audio tracks are added and the muxer is started. Returns true once the
     * encoder has reached the end of the stream.
     */
    private boolean drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo info, MediaMuxer muxer, int[] muxerTracks,
            MediaExtractor extractor, int audioTrack) {
        while (true) {
            // A zero timeout never blocks: the loop returns false as soon as no output is ready.
            int index = encoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            // The format change comes before the first encoded buffer, so both addTrack calls
            // happen before start as the muxer requires.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxerTracks[0] = muxer.addTrack(encoder.getOutputFormat());
                if (audioTrack >= 0) {
                    // The audio format is taken from the source unchanged, since the audio is
                    // copied rather than encoded again.
                    muxerTracks[1] = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                }
                muxer.start();
                continue;
            }
            // Other negative codes carry no data and are skipped, and the loop asks again.
            if (index < 0) {
                continue;
            }
            ByteBuffer data = encoder.getOutputBuffer(index);
            // Codec-config buffers are not written as samples; the muxer gets that data from the
            // output format added above.
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // The muxerTracks[0] check drops any sample that would arrive before the muxer is
            // started.
            if (info.size > 0 && !config && muxerTracks[0] >= 0) {
                // Position and limit restrict the write to this buffer's valid bytes.
                data.position(info.offset);
                data.limit(info.offset + info.size);
                muxer.writeSampleData(muxerTracks[0], data, info);
            }
            encoder.releaseOutputBuffer(index, false);
            // The buffer has already been released, so returning here leaves nothing held by the
            // codec.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return true;
            }
        }
    }

    /** Copies the samples of the audio track into the started muxer. */
    private boolean copyAudio(String srcPath, int audioTrack, MediaMuxer muxer, int muxerTrack) throws IOException {
        // A separate extractor reads the file again from the start, independent of the video
        // extractor's position.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(srcPath);
            extractor.selectTrack(audioTrack);
            ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!isCancelled()) {
                // the buffer is reused: each sample is read from its start
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    // Reaching the end of the track is success.
                    return true;
                }
                info.set(0, size, extractor.getSampleTime(), toBufferFlags(extractor.getSampleFlags()));
                muxer.writeSampleData(muxerTrack, buffer, info);
                extractor.advance();
            }
            // Only a cancel leaves the loop here.
            return false;
        } finally {
            extractor.release();
        }
    }

    /** Copies the visible part of a YUV 4:2:0 frame into an encoder input image, plane by plane. */
    private static void copyImage(Image src, Image dst) {
        Rect crop = src.getCropRect();
        Image.Plane[] srcPlanes = src.getPlanes();
        Image.Plane[] dstPlanes = dst.getPlanes();
        // One row array sized to the luma width is enough for every plane, because chroma rows are
        // half as wide.
        byte[] row = new byte[dst.getWidth()];
        for (int p = 0; p < 3; p++) {
            // Plane 0 (Y) is full size; planes 1 and 2 (U, V) are halved in both directions, so a
            // 1280×720 destination gives 640×360 chroma.
            int shift = p == 0 ? 0 : 1;
            int width = dst.getWidth() >> shift;
            int height = dst.getHeight() >> shift;
            // The crop offset is halved for chroma as well: a left edge of 10 becomes 5.
            int left = crop.left >> shift;
            int top = crop.top >> shift;
            ByteBuffer in = srcPlanes[p].getBuffer();
            ByteBuffer out = dstPlanes[p].getBuffer();
            int inRow = srcPlanes[p].getRowStride();
            int inPixel = srcPlanes[p].getPixelStride();
            int outRow = dstPlanes[p].getRowStride();
            int outPixel = dstPlanes[p].getPixelStride();
            for (int y = 0; y < height; y++) {
                // The offset of the row's first visible pixel in the source: row stride times row,
                // plus column times pixel stride.
                int inBase = (top + y) * inRow + left * inPixel;
                int outBase = y * outRow;
                // When both planes pack one byte per pixel, a whole row is copied in bulk;
                // interleaved layouts, such as chroma with a pixel stride of 2, are copied byte by
                // byte.
                if (inPixel == 1 && outPixel == 1) {
                    in.position(inBase);
                    in.get(row, 0, width);
                    out.position(outBase);
                    out.put(row, 0, width);
                } else {
                    for (int x = 0; x < width; x++) {
                        // Absolute get and put leave the buffer positions untouched.
                        out.put(outBase + x * outPixel, in.get(inBase + x * inPixel));
                    }
                }
            }
        }
    }

    /** A codec for mime, a software one (Google / Android codec) when there is one. */
    private static MediaCodec createCodec(String mime, boolean encoder) throws IOException {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder) {
                continue;
            }
            String name = info.getName();
            // Only names with one of the two software prefixes qualify here.
            if (!name.startsWith("OMX.google.") && !name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return MediaCodec.createByCodecName(name);
                }
            }
        }
        // If no software codec matched, the platform default for the MIME type is used; an
        // unsupported type makes this throw, and run then reports failure.
        return encoder ? MediaCodec.createEncoderByType(mime) : MediaCodec.createDecoderByType(mime);
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // A track without a MIME type is skipped.
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private static long duration(MediaFormat format) {
        // 0 when unknown; reportProgress then reports nothing.
        return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
    }

    private static int rotation(MediaFormat format) {
        // In degrees, or 0 when the key is missing.
        return format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
    }

    private static int frameRate(MediaFormat format) {
        try {
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                return format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
        } catch (ClassCastException e) {
            // Some extractors store the frame rate as a float.
            return Math.round(format.getFloat(MediaFormat.KEY_FRAME_RATE));
        }
        // Reached only when the key is absent.
        return DEFAULT_FRAME_RATE;
    }

    private static int toBufferFlags(int sampleFlags) {
        // The extractor's sync flag becomes the muxer's key-frame flag; every other flag is
        // dropped.
        return (sampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
    }

    /** Reports progress when its whole percent changes; returns the percent reported last. */
    private int reportProgress(TranscodeListener listener, long timeUs, long durationUs, int lastPercent) {
        // With an unknown duration nothing is reported, and lastPercent is returned unchanged.
        if (durationUs <= 0) {
            return lastPercent;
        }
        // For example, 4,500,000 µs of 9,000,000 gives 50; timestamps past the stated duration are
        // capped at 100.
        int percent = (int) Math.min(100, timeUs * 100 / durationUs);
        if (percent != lastPercent && !isCancelled()) {
            listener.onProgress(percent);
        }
        // The computed percent is returned even when a cancel suppressed the call.
        return percent;
    }
}
