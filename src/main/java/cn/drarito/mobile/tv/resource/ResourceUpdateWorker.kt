/*
 * Runs as a WorkManager job that asks the update server whether a newer resource package exists
 * and, if so, installs it under the app's files/resource directory. doWork sends a Base64-encoded
 * query through ResourceApi, then downloads the zip and checks its MD5. It unpacks the zip into a
 * directory named after the reported version and records that version in AppPreferences. Once a
 * usable response has arrived, a final cleanup deletes everything in the resource directory except
 * the zip and that version directory. doWork returns only success or failure, never retry.
 */
package cn.drarito.mobile.tv.resource

import android.content.Context
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.utils.AppPreferences
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.random.Random

class ResourceUpdateWorker(private val appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * Ends with a separator so that doWork can append the zip name or the version directly.
     */
    private val fileDir = appContext.filesDir.absolutePath + File.separator + RESOURCE_DIRECTORY + File.separator


    /**
     * Reads the file in 4 KB chunks into an MD5 digest and returns the digest as lowercase hex;
     * the server's md5sum must use this exact form, because the comparison is a plain string
     * match.
     */
    private fun calculateMD5(file: File): String {
        val inputStream = FileInputStream(file)
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(4096)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
        inputStream.close()
        val md5Bytes = digest.digest()
        val bigInt = BigInteger(1, md5Bytes)
        var hash = bigInt.toString(16)
        // BigInteger drops leading zeros, so a digest whose first byte is 0x0A prints only 31
        // digits and gets one 0 prepended here.
        while (hash.length < 32) {
            hash = "0$hash"
        }
        return hash
    }

    /**
     * Deletes, recursively, every file except those named excludeFile and those directly inside a
     * directory named excludeDirectory, and never descends into a directory with that name. For
     * example, with pack.zip and v2 excluded, resource/pack.zip and resource/v2 stay, while
     * resource/v1 is emptied and then removed.
     */
    private fun deleteOtherFilesAndDirectories(directory: File, excludeFile: String, excludeDirectory: String) {
        val files = directory.listFiles()

        files?.let {
            for (file in it) {
                if (file.isDirectory) {
                    // Skip excluded directory
                    if (file.name != excludeDirectory) {
                        deleteOtherFilesAndDirectories(file, excludeFile, excludeDirectory)
                    }
                } else {
                    // Skip excluded file and files inside the excluded directory
                    if (file.name != excludeFile && file.parentFile?.name != excludeDirectory) {
                        Logger.d(TAG, "deleteOtherFiles =${file.name}")
                        file.delete()
                    }
                }
            }
        }

        // Delete the directory unless it is excluded or the resource root
        if (directory.name != excludeDirectory && directory.name != RESOURCE_DIRECTORY) {
            Logger.d(TAG, "deleteOtherDirectories =${directory.name}")
            directory.delete()
        }
    }


    /**
     * Fetches synchronously on the worker thread. Retrofit yields a null body for unsuccessful
     * HTTP responses, and that null becomes the IOException below; use closes the response body
     * afterwards.
     */
    private fun downloadFile(fileUrl: String, destinationPath: String) {
        Logger.d(TAG, "start downloadFile $destinationPath")
        ResourceApi.downloadService.downloadFile(
            fileUrl
        ).execute().body()?.use { body ->
            val inputStream = body.byteStream()
            val outputFile = File(destinationPath)

            // Creates the resource directory if it does not exist yet, for example on the first
            // run.
            outputFile.parentFile?.mkdirs()

            val outputStream = FileOutputStream(outputFile)

            val buffer = ByteArray(4096)
            var bytesRead: Int
            try {
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            } finally {
                outputStream.close()
            }
            inputStream.close()

        } ?: throw IOException("Download failed: $fileUrl")

    }

    /**
     * Copies only the current zip entry, because ZipInputStream.read returns -1 at the end of each
     * entry; the caller moves to the next entry and closes the zip stream.
     */
    private fun extractFile(zipInputStream: ZipInputStream, newFile: File) {
        val buffer = ByteArray(4096)
        val outputStream = FileOutputStream(newFile)
        var bytesRead: Int
        try {
            while (zipInputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
        } finally {
            outputStream.close()
        }
    }

    /**
     * Returns true only if the file exists and its MD5 equals expectedMD5. doWork calls it before
     * downloading, to skip a repeat download, and after downloading, to verify the new file.
     */
    private fun isFileDownloaded(destinationPath: String, expectedMD5: String): Boolean {
        val outputFile = File(destinationPath)
        if (outputFile.exists()) {
            val md5 = calculateMD5(outputFile)
            Logger.d(TAG, "md5 is same.")
            return md5 == expectedMD5
        }
        Logger.d(TAG, "md5 is not same.")
        return false
    }


    private fun unzipFile(zipFilePath: String, destinationDirectory: String) {
        try {
            Logger.d(TAG, "ResourceUpdateWorker start unzipFile,zipFilePath=$zipFilePath")
            val zipFile = File(zipFilePath)
            val destinationDir = File(destinationDirectory)
            if (!destinationDir.exists()) {
                destinationDir.mkdirs()
            }
            val zipInputStream = ZipInputStream(BufferedInputStream(zipFile.inputStream()))
            try {
                val destinationCanonicalPath = destinationDir.canonicalPath

                var zipEntry = zipInputStream.nextEntry
                while (zipEntry != null) {
                    val newFile = File(destinationDir, zipEntry.name)
                    val newFileCanonicalPath = newFile.canonicalPath
                    // Each entry must resolve to the destination itself or to somewhere below it.
                    // The separator in the prefix test stops a sibling such as resource/v2x from
                    // passing as inside resource/v2, and a name whose ../ segments climb out
                    // throws and stops the whole extraction.
                    if (newFileCanonicalPath != destinationCanonicalPath &&
                        !newFileCanonicalPath.startsWith(destinationCanonicalPath + File.separator)
                    ) {
                        throw IOException("Entry is outside of the target dir: ${zipEntry.name}")
                    }
                    if (zipEntry.isDirectory) {
                        newFile.mkdirs()
                    } else {
                        // Parent directories are created for every file, because a file entry can
                        // appear without a separate entry for its directory.
                        newFile.parentFile.mkdirs()
                        extractFile(zipInputStream, newFile)
                    }
                    zipInputStream.closeEntry()
                    zipEntry = zipInputStream.nextEntry
                }
            } finally {
                zipInputStream.close()
            }
            Logger.d(TAG, "ResourceUpdateWorker end unzipFile.")

        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }
    }

    override fun doWork(): Result {
        val host = inputData.getString("host")
        val oid = inputData.getInt("oid", 0)
        val localVersion = inputData.getString("localVersion")
        // A missing string input becomes the text null in the query, and oid defaults to 0; the
        // random value makes each request's query differ.
        val query = "oid=" +
                oid +
                "&update_type=5" +
                "&local_version=" + localVersion +
                "&app_version=" + inputData.getString("appVersion") +
                "&package_name=" + inputData.getString("packageName") +
                "&random=" + Random(System.currentTimeMillis()).nextLong()


        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out line breaks, so the
        // result can travel as a single URL value.
        val encodedQuery: String =
            Base64.encodeToString(query.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)


        // The domain is set before the service is fetched, because ResourceApi builds its Retrofit
        // from the domain on each access. A missing host input throws here, before any request is
        // made.
        ResourceApi.resourceUpdateDomain = host!!
        val response = ResourceApi.resourceUpdateService.versionQuery(encodedQuery).execute()
        val resourceResult = response.body()

        // A reported version equal to the local one means there is nothing to install, and that
        // case is also reported as failure.
        if (resourceResult == null ||
            resourceResult.status != 0 ||
            resourceResult.version == localVersion
        ) {
            return Result.failure()
        }
        Logger.d(TAG, "ResourceUpdateWorker request success,resourceResult=$resourceResult")
        // A response without a download URL ends as failure and skips the cleanup.
        if (resourceResult.url != null && resourceResult.url.isNotEmpty()) {

            val name = resourceResult.name + ".zip"
            val version = resourceResult.version

            return try {
                Logger.d(TAG, "response resourceResult=$resourceResult")
                // A matching zip from an earlier run counts as success without unzipping again or
                // saving the version; the finally block still runs the cleanup.
                if (isFileDownloaded(fileDir + name, resourceResult.md5sum)) {
                    Logger.d(TAG, "had downloaded so return.")
                    return Result.success()
                }
                downloadFile(resourceResult.url, fileDir + name)
                if (!isFileDownloaded(fileDir + name, resourceResult.md5sum)) {
                    throw IOException("Checksum mismatch: $name")
                }
                // Unpacks into a directory named after the new version, which the cleanup then
                // keeps.
                unzipFile(fileDir + name, fileDir + version)

                // The version is saved only after the download, the checksum check and the unzip
                // have all succeeded.
                AppPreferences.getInstance(appContext)
                    .putString("mobile_resource_version", resourceResult.version)

                Result.success()
            } catch (e: Exception) {
                e.printStackTrace()
                Result.failure()
            } finally {
                // Runs after success, after failure and after the early return alike. It keeps
                // only the current zip and version directory, so directories left by older
                // versions are removed.
                deleteOtherFilesAndDirectories(File(fileDir), name, version)
            }

        }
        return Result.failure()
    }

    companion object {
        const val TAG = "ResourceUpdateWorker"
        /**
         * Also the directory name that the cleanup never deletes.
         */
        const val RESOURCE_DIRECTORY = "resource"
    }

}
