/*
 * Copies, reads and writes files for the upgrade flow. Reading goes from a File or path through
 * openInputStream to readStream, which decodes UTF-8 text. Writing goes from text through
 * toInputStream to writeStream, which checks the target with checkWritable and then reports
 * through a WriteCallback. replaceFileWithText builds on that path by writing a temp file and then
 * moving it over the target. writeStream stores each callback in the public listener field, so
 * that field is shared by every write made on one instance.
 */
package app.upgrade2;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

import upgrade.UpgradeLog;
import util.StreamUtils;
import util.StringUtils;

/**
 * 文件 IO 工具类，封装文件拷贝、读取、写入等操作。
 */
public class FileIoHelper {

    public static final String TAG = "itvUpgrade";
    public static final String CHARSET = "UTF-8";
    /**
     * Number of bytes writeStream reads from the source stream in each pass of its copy loop.
     */
    public static final int BUFFER_SIZE = 10240;

    /**
     * 把一个TargetFile 复制到另外一个TargetFile
     */
    public boolean copyFile(File oldFile, File newFile) {
        // Returns true only after every byte of oldFile has been transferred. A null argument, an
        // open failure or an IOException returns false.
        if (oldFile == null || newFile == null) {
            return false;
        }

        // 如果新文件存在，则先删除
        if (newFile.exists()) {
            // The delete result is ignored. Opening a FileOutputStream on newFile creates or
            // truncates the file in any case.
            newFile.delete();
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            inputStream = new FileInputStream(oldFile);
            outputStream = new FileOutputStream(newFile);
            outputChannel = outputStream.getChannel();
            inputChannel = inputStream.getChannel();
            long size = inputChannel.size();
            long count = 0;
            // transferFrom may move fewer bytes than requested, so the loop resumes at the running
            // count. For a 0-byte source, the single pass transfers 0 bytes, count stays 0, and 0
            // < 0 ends the loop.
            do {
                count += outputChannel.transferFrom(inputChannel, count, size - count);
            } while (count < size);

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases both streams and both channels on success and on every
            // caught failure.
            StreamUtils.closeAll(inputStream, outputStream, outputChannel, inputChannel);
        }
        return false;
    }

    /**
     * 从一个二进制文件中，读取字符串
     */
    public String readText(File targetFile) {
        // A missing or unreadable file makes openInputStream return null. readStream then logs the
        // problem and returns null.
        return readStream(openInputStream(targetFile));
    }

    /**
     * Joins the lines without their terminators, so "a\nb\r\n" becomes "ab". It takes ownership of
     * inputStream and closes it. On a read error it returns the text collected so far, which may
     * be empty.
     */
    public String readStream(InputStream inputStream) {
        if (inputStream == null) {
            UpgradeLog.error(TAG, "load text fail! reason : inputStream is null");
            return null;
        }
        StringBuffer buffer = null;
        BufferedReader reader = null;
        try {
            buffer = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(inputStream, CHARSET));
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLog.error(TAG, e.getMessage());
        } finally {
            // Closes the reader and the raw stream whether reading finished or failed.
            StreamUtils.closeAllWithTag(TAG, inputStream, reader);
        }
        return buffer.toString();
    }

    public String readTextFromPath(String filePath) {
        return readStream(openInputStreamFromPath(filePath));
    }

    /**
     * 销毁回调。
     */
    public void destroy() {
        UpgradeLog.info(TAG, "destroy nothing");
    }

    /**
     * 把 TargetFile 读取成 InputStream 返回去
     */
    public final InputStream openInputStream(File targetFile) {
        // A null targetFile throws inside this try and ends in the catch, so the method returns
        // null.
        try {
            if (!targetFile.exists()) {
                UpgradeLog.error(TAG, "read " + targetFile.getAbsolutePath() + " fail! reason : targetFile not exist");
                return null;
            }

            if (!targetFile.canRead()) {
                UpgradeLog.error(TAG, "read " + targetFile.getAbsolutePath() + " targetFile fail! reason : targetFile can not read");
                return null;
            }

            // The caller owns the returned stream and must close it. readStream does this for the
            // read paths in this class.
            return new BufferedInputStream(new FileInputStream(targetFile));
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLog.error(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * 通过TargetFile 的 filePath 返回 inputStream
     */
    public final InputStream openInputStreamFromPath(String filePath) {
        // A null or empty path is logged and gives null, which readTextFromPath passes on through
        // readStream.
        if (StringUtils.isNullOrEmpty(filePath)) {
            UpgradeLog.error(TAG, "read " + filePath + " fail! reason : targetFile is null");
            return null;
        }

        return openInputStream(new File(filePath));
    }

    /**
     * 检测原TargetFile是否可用
     */
    public boolean checkWritable(File targetFile) {
        // All four conditions must hold: non-null, existing, readable and writable. Because the
        // file must already exist, writeStream never creates a new file, and a missing target ends
        // in onError.
        if (targetFile == null) {
            UpgradeLog.warn(TAG, "Target File Ready Fail! Reason : Temp File Is Null");
            return false;
        }

        if (!targetFile.exists()) {
            UpgradeLog.warn(TAG, "Target File Can Not Find! : " + targetFile.getAbsolutePath());
            return false;
        }

        if (!targetFile.canRead()) {
            UpgradeLog.warn(TAG, "Target File Can Not Read! : " + targetFile.getAbsolutePath());
            return false;
        }

        if (!targetFile.canWrite()) {
            UpgradeLog.warn(TAG, "Target File Can Not Write! : " + targetFile.getAbsolutePath());
            return false;
        }

        return true;
    }

    /**
     * 用 str 作为内容  写原始TargetFile  也就是Replace 的意思
     */
    public void replaceFileWithText(final File targetFile, final File tempFile, String str) {
        // Empty text or a null file returns silently without any callback. tempFile must already
        // exist, because writeStream runs it through checkWritable.
        if (StringUtils.isNullOrEmpty(str)) {
            return;
        }

        if (targetFile == null) {
            return;
        }

        if (tempFile == null) {
            return;
        }
        // The text goes into tempFile first. Only when that write succeeds is targetFile deleted
        // and tempFile renamed onto it, so a failed write leaves targetFile as it was.
        writeStream(toInputStream(str), tempFile, new WriteCallback() {

            @Override
            public void onSuccess() {
                String msg = "delete : " + targetFile.getAbsolutePath();
                UpgradeLog.debug(TAG, targetFile.delete() ? msg + " success" : msg + " fail");

                tempFile.renameTo(targetFile);
                UpgradeLog.debug(TAG, "package info temp file renameTo targetFile");
            }

            @Override
            public void onError(String errorMsg) {
                UpgradeLog.error(TAG, errorMsg);
            }
        });
    }

    /**
     * 写text到Target
     */
    public void writeText(File targetFile, String str, WriteCallback listener) {
        // Null or empty text becomes a null stream in toInputStream, so the listener receives
        // onError and nothing is written.
        writeStream(toInputStream(str), targetFile, listener);
    }

    /**
     * 写text到String
     */
    public void writeTextToPath(String filePath, String text, WriteCallback listener) {
        // An empty path returns without calling the listener, unlike the failures inside
        // writeStream.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        writeText(new File(filePath), text, listener);
    }

    /**
     * 写一个inputStream到TargetFile
     */
    public final void writeStream(InputStream inputStream, File targetFile, WriteCallback listener) {
        // Replaces the shared listener field on every call. The catch block below reports through
        // that field, while the other branches use the parameter.
        this.listener = listener;
        if (inputStream == null) {
            UpgradeLog.error(TAG, "inputStream write targetFile fail! reason : inputStream is null ");

            if (listener != null) {
                listener.onError("inputStream write targetFile fail! reason : inputStream or targetFile is null ");
            }
            return;
        }

        if (!checkWritable(targetFile)) {
            UpgradeLog.error(TAG, "inputStream write targetFile fail! reason : ready() not pass");

            if (listener != null) {
                listener.onError("inputStream write targetFile fail! reason : ready() not pass");
            }
            return;
        }

        FileOutputStream outputStream = null;
        try {
            byte bytes[] = new byte[BUFFER_SIZE];
            int len;
            // Opening the stream truncates the existing target, so the new content replaces the
            // old content from the start.
            outputStream = new FileOutputStream(targetFile);
            // A 25000-byte source is written in chunks of 10240, 10240 and 4520 bytes. The loop
            // stops when read returns -1.
            while ((len = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, len);
            }
        } catch (Exception e) {
            if (this.listener != null) {
                this.listener.onError(e.getMessage());
            }
            e.printStackTrace();
            UpgradeLog.error(TAG, e.getMessage());
            // Returning here skips onSuccess, and the finally block still closes the output
            // stream.
            return;
        } finally {
            StreamUtils.closeWithTag(TAG, outputStream);
        }
        // Runs only after the loop finished and the finally block closed the output, so onSuccess
        // means the whole stream was written.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * 把文本写入到目标路径
     */
    public void saveText(File targetFile, final String text) {
        // Only logs the outcome, so callers get no success or failure signal from this method.
        writeText(targetFile, text, new WriteCallback() {
            @Override
            public void onError(String msg) {
                UpgradeLog.error(TAG, msg);
                UpgradeLog.debug(TAG, "text:" + text + "save on" + targetFile.getAbsolutePath() + " : fail");
            }

            @Override
            public void onSuccess() {
                UpgradeLog.debug(TAG, "text:" + text + "save on" + targetFile.getAbsolutePath() + " : success");
            }
        });
    }

    /**
     * Holds the callback from the most recent writeStream call on this instance.
     */
    public WriteCallback listener = null;

    /**
     * One writeStream call with a non-null listener reports either onSuccess or onError on the
     * caller's thread before it returns.
     */
    public static interface WriteCallback {
        void onSuccess();

        void onError(String errorMsg);
    }

    /**
     * 把Str 变为  Stream
     */
    public InputStream toInputStream(String data) {
        // Encodes with String.getBytes() and no explicit charset. Null or "" gives null, which
        // writeStream reports through onError.
        return TextUtils.isEmpty(data) ? null : new ByteArrayInputStream(data.getBytes());
    }
}
