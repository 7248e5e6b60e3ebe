package com.jaltebex.octopus.plugin

import java.io.File
import java.nio.file.Files

/**
 * A fresh copy of example/ in a temporary folder, driven by Debian's gradle as a user does. The
 * plugin comes from the local Maven repository, where the build installs it before the tests.
 */
class Example {
    val dir: File = Files.createTempDirectory("octopus-example").toFile()

    init {
        File("example").copyRecursively(dir)
        listOf("build", ".gradle", "src/main/resources").forEach { File(dir, it).deleteRecursively() }
    }

    fun start(vararg tasks: String, log: File? = null, from: File = dir): Process =
        ProcessBuilder(listOf("gradle", "--no-daemon", *tasks)).directory(from).redirectErrorStream(true)
            .apply { if (log != null) redirectOutput(log) }.start()

    /** Runs the tasks (started in the folder from) and returns Gradle's output; fails when the build fails. */
    fun run(vararg tasks: String, from: File = dir): String {
        val process = start(*tasks, from = from)
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "gradle ${tasks.joinToString(" ")} failed:\n$output" }
        return output
    }

    fun read(path: String) = File(dir, path).readText()

    fun delete() {
        dir.deleteRecursively()
    }
}
