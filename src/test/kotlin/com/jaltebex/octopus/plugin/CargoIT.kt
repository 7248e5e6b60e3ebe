/*
 * Drives the example's dev Cargo tasks against a real container and checks the war over HTTP on
 * port 8081. The blocking run task is a background process kept in running, so tearDown can stop
 * it; every other task finishes through Example.run before awaitStatus polls for the expected
 * status.
 */
package com.jaltebex.octopus.plugin

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CargoIT {
    private val example = Example()
    private var running: Process? = null

    @After
    fun tearDown() {
        running?.let {
            it.destroy()
            // Asks the process to end, then forces it if it is still alive after 60 seconds, so a
            // hung container cannot outlive the test.
            if (!it.waitFor(60, TimeUnit.SECONDS)) it.destroyForcibly().waitFor()
        }
        example.delete()
    }

    /** The HTTP status of the dev war, or 0 when nothing answers on the dev port. */
    private fun status(): Int = try {
        (URL("http://localhost:8081/example-dev/").openConnection() as HttpURLConnection)
            .apply { connectTimeout = 2000; readTimeout = 5000 }.responseCode
    } catch (e: java.io.IOException) {
        0
    }

    private fun awaitStatus(expected: Int) {
        val end = System.currentTimeMillis() + 120_000
        // Polls once a second for at most 120 seconds; the assertion then reads a fresh status, so
        // a timeout fails with the last code seen.
        while (status() != expected && System.currentTimeMillis() < end) Thread.sleep(1000)
        assertEquals(expected, status())
    }

    @Test
    fun runsAndDeploysOnTheContainerOfTheEnvironment() {
        running = example.start("cargoRunLocalDev", log = File(example.dir, "run.log"))
        awaitStatus(200)
        example.run("cargoUndeployRemoteDev")
        awaitStatus(404)
        example.run("cargoDeployRemoteDev")
        awaitStatus(200)
        example.run("cargoRedeployRemoteDev")
        awaitStatus(200)
        example.run("cargoRedeployLocalDev")
        awaitStatus(200)
        example.run("cargoStopLocalDev")
        awaitStatus(0)
    }

    @Test
    fun startsAndStopsTheContainerInOneBuild() {
        example.run("cargoStartLocalDev", "cargoStopLocalDev")
        val log = example.read("build/cargo/dev-cargo.log")
        assertTrue(log, log.contains("started on port [8081]") && log.contains("is stopped"))
    }
}
