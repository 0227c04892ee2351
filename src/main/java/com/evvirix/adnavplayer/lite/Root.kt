package com.evvirix.adnavplayer.lite

import android.content.Context
import android.os.PowerManager
import android.util.Log

/**
 * Helpers for running shell commands with root privileges.
 */
object Root {

    @Volatile var lastError: String? = null

    fun canInstall(): Boolean = true

    /** Reboots via PowerManager, falling back to the shell `reboot` command as root. */
    fun reboot(context: Context): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.reboot(null)
            true
        } catch (e: Exception) {
            // Fall back to the shell reboot command.
            lastError = e.toString().take(200)
            exec("reboot")
        }
    }

    /** Runs [argv], succeeding only on exit code 0 and no "Failure" in the output. */
    private fun run(argv: Array<String>): Boolean {
        return try {
            val p = ProcessBuilder(*argv).redirectErrorStream(true).start()
            // Output is read fully before waitFor so a full pipe cannot block the child; stderr is
            // merged in.
            val out = p.inputStream.bufferedReader().use { it.readText() }.trim()
            val rc = p.waitFor()
            // Some tools exit 0 yet print "Failure", so both checks are needed.
            val ok = rc == 0 && !out.contains("Failure")
            if (!ok) {
                lastError = "rc=$rc ${out.take(200)}"
                // Only the first two argv entries are logged.
                Log.w(TAG, "${argv.take(2)} $lastError")
            }
            ok
        } catch (e: Exception) {
            lastError = e.toString().take(200)
            Log.w(TAG, "${argv.take(2)}: $e")
            false
        }
    }

    private const val TAG = "LiteRoot"

    /** Runs [cmd] in a plain shell first, falling back to [exec] through su. */
    fun privileged(cmd: String): Boolean =
        run(arrayOf("sh", "-c", EXPORT + cmd)) || exec(cmd)

    private val EXPORT = "export LD_LIBRARY_PATH=/vendor/lib:/system/lib; "

    /** Runs [cmd] as root, trying `su -c` first and then `su 0 sh -c`. */
    fun exec(cmd: String): Boolean {
        val c = EXPORT + cmd
        // Two su syntaxes are tried because su binaries accept different argument forms.
        if (run(arrayOf("su", "-c", c))) return true
        return run(arrayOf("su", "0", "sh", "-c", c))
    }

}
