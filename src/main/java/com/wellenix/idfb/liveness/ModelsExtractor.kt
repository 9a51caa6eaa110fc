/*
 * Unpacks a zip asset into a destination directory, creating the directory first, and returns that
 * directory. Entries that resolve outside the destination are skipped, directory entries are
 * created, and files already on disk are left untouched. If the asset cannot be opened, the stream
 * stays null, the loop never runs and nothing is extracted.
 */
package com.wellenix.idfb.liveness

import android.content.res.AssetManager
import com.wellenix.idfb.liveness.Logger.logE
import com.wellenix.idfb.liveness.Logger.logW
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

internal object ModelsExtractor {
  private const val LIVENESS_ZIP_NAME = "liveness-res.zip"
  private val tag = ModelsExtractor::class.java.simpleName

  @JvmOverloads
  fun extract(asset: AssetManager, assetPath: String = LIVENESS_ZIP_NAME, destination: File): File {
    createDirectoryIfNotExist(destination)
    var stream: ZipInputStream? = try {
      ZipInputStream(asset.open(assetPath))
    } catch (e: IOException) {
      logE(tag, "600002: ${e.localizedMessage}")
      null
    }

    var zipEntry: ZipEntry? = stream?.nextEntry
    while (zipEntry != null) {
      val fileName = zipEntry.name
      val newFile = File(destination, fileName)
      // Skip entries that would resolve outside the destination directory
      if (!isSafeToUnzip(newFile, destination.absolutePath)) {
        zipEntry = stream?.nextEntry
        continue
      }
      if (zipEntry.isDirectory) {
        createDirectoryIfNotExist(newFile)
        stream?.closeEntry()
      } else if (!newFile.exists()) { // If the file already exists, skip extracting it
        // Copies only the current entry's bytes, because the zip stream stops at the end of each
        // entry.
        FileOutputStream(newFile).use {
          stream?.copyTo(it)
        }
        stream?.closeEntry()
      }

      zipEntry = stream?.nextEntry
    }
    stream?.close()
    return destination
  }

  private fun createDirectoryIfNotExist(directory: File) {
    // A failed mkdirs only logs a warning, and extraction carries on.
    if (!directory.exists() && !directory.mkdirs()) {
      logW(tag, "60001: Directory creation failed: ${directory.name} ")
    }
  }

  /**
   * Canonical paths resolve ".." segments and symbolic links, so an entry named "../x" lands in
   * the parent directory and fails the prefix check.
   */
  private fun isSafeToUnzip(outputFile: File, destinationDirectory: String): Boolean {
    val destinationDirectoryObject = File(destinationDirectory)
    val destinationDirectoryCanonicalPath = destinationDirectoryObject.canonicalPath
    val outputFileCanonicalPath: String = outputFile.canonicalPath
    return outputFileCanonicalPath.startsWith(destinationDirectoryCanonicalPath)
  }
}
