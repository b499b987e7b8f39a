/*
 * Runs a command line, optionally through su -c, and returns its trimmed output as one string,
 * logging the command and the result when asked. A helper thread drains standard output while the
 * calling thread reads the error stream, so neither pipe fills up and stalls the process.
 * installApk builds a pm install command on top of this and looks for success in the returned
 * text.
 */
package com.xyz.base.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

object CommandUtil {

  @JvmStatic
  fun execCommand(cmd: String, root: Boolean = false, log: Boolean = true): String {
    if (log) {
      L.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
      L.logFormat("exec cmd \"%s\"", cmd)
    }

    val exec =
      if (root) Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
      else Runtime.getRuntime().exec(cmd)
    val out = StringBuilder()
    val outThread = Thread {
      try {
        BufferedReader(InputStreamReader(exec.inputStream)).use { r ->
          var l = r.readLine()
          while (l != null) {
            out.append(l).append("\n")
            l = r.readLine()
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
    outThread.start()
    // Error output wins; standard output is used only when the error stream starts empty
    val reader = BufferedReader(InputStreamReader(exec.errorStream))
    val sb = StringBuilder()
    try {
      var line = reader.readLine()
      // When the first stderr line is null or empty, the rest of stderr is read and discarded, and
      // stdout is used once its thread has finished.
      if (TextUtils.isEmpty(line)) {
        while (reader.readLine() != null) {
        }
        outThread.join()
        sb.append(out)
        line = null
      }
      while (line != null) {
        sb.append(line).append("\n")
        line = reader.readLine()
      }
    } finally {
      outThread.join()
      exec.destroy()
      reader.close()
    }
    val cmdRet = sb.toString().trim { it <= ' ' }

    if (log) {
      if (TextUtils.isEmpty(cmdRet)) L.log("NONE") else L.log(cmdRet)
      L.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
    }
    return cmdRet
  }

  @JvmStatic
  fun installApk(path: String, context: Context): Boolean {
    return try {
      val out = when {
        // From API 24 the app's own package is named as installer and user 0 is targeted. A reply
        // such as "Success" lowercases to a match, and any thrown error yields false.
        Build.VERSION.SDK_INT >= 24 -> execCommand(
          String.format("pm install -r -i %s --user 0 %s", context.packageName, path)
        )
        else -> execCommand(String.format("pm install -r %s", path))
      }.lowercase(Locale.getDefault())
      out.contains("success")
    } catch (e: Throwable) {
      e.printStackTrace()
      false
    }
  }
}
