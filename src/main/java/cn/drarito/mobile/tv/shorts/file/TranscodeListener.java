package cn.drarito.mobile.tv.shorts.file;

/**
 * Callbacks of FileTranscodeUtils, made on its worker thread.
 */
public interface TranscodeListener {

    /** The transcode failed; the output file has been deleted. */
    void onFail();

    /** Progress of the transcode, from 0 to 100. */
    void onProgress(double percent);

    /** The output file is complete. */
    void onSuccess();
}
