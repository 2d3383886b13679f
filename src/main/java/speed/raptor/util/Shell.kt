/*
 * Runs an external command synchronously. Standard error is merged into standard output, and all
 * of that output is read until the stream ends. Only then does it wait for the exit code and
 * return it with the output.
 */
package speed.raptor.util

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Runs an external command and captures its output.
 */
internal object Shell {
    data class Result(val exitCode: Int, val output: String) {
        val success: Boolean
            get() = exitCode == 0
    }

    fun exec(command: String, workingDir: File? = null): Result {
        // Splits on single spaces, so quoted arguments are not kept together, and two spaces in a
        // row produce an empty argument.
        val processBuilder = ProcessBuilder(command.trim().split(" "))
            .apply {
                redirectErrorStream(true) // Merge error output into standard output
                workingDir?.also {
                    directory(it) // Set working directory
                }
            }

        val process = processBuilder.start()
        val output = StringBuilder()

        // Reading to the end of the stream before waitFor means a process that fills the pipe
        // cannot stall waiting for a reader.
        BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                output.append(line).append("\n")
            }
        }

        val exitCode = process.waitFor()
        // Trimming removes the newline added after the last line.
        return Result(exitCode, output.toString().trim())
    }
}
