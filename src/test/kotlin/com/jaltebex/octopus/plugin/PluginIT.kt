/*
 * Checks which tasks the plugin adds to the example: a full set for each environment, and none
 * once the config folder is gone.
 */
package com.jaltebex.octopus.plugin

import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PluginIT {
    private val example = Example()

    @After
    fun tearDown() = example.delete()

    @Test
    fun createsTheTasksOfEveryEnvironment() {
        val output = example.run("tasks", "--all")
        for (env in listOf("Dev", "Prod")) {
            val names = listOf("octopus$env", "octopus${env}Replace", "octopus${env}Build") +
                    listOf("RunLocal", "StartLocal", "StopLocal", "RedeployLocal", "DeployRemote", "UndeployRemote", "RedeployRemote")
                        .map { "cargo$it$env" } +
                    listOf("Migrate", "Clean", "Info", "Validate", "Baseline", "Repair").map { "flyway$it$env" }
            // (?m) anchors at each output line, and \b stops a name from matching a longer one,
            // such as octopusDev against octopusDevBuild.
            names.forEach { assertTrue(it, Regex("(?m)^$it\\b").containsMatchIn(output)) }
        }
    }

    @Test
    fun aBuildWithoutConfigGetsNoOctopusTask() {
        File(example.dir, "config").deleteRecursively()
        val output = example.run("build", "tasks", "--all")
        assertFalse(output.contains("octopus"))
        // The plain build must still produce the war without the plugin's tasks.
        assertTrue(File(example.dir, "build/libs/example.war").isFile)
    }
}
