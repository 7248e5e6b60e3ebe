/*
 * Runs the example's Flyway tasks and checks the migration states that info prints, so that dev
 * tasks are seen to act only on the dev database.
 */
package com.jaltebex.octopus.plugin

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class FlywayIT {
    private val example = Example()

    @After
    fun tearDown() = example.delete()

    /**
     * Keeps the state column of each table row in output order, so two migrations give two
     * entries.
     */
    private fun states(output: String) = Regex("\\| (Success|Pending|Baseline) +\\|").findAll(output).map { it.groupValues[1] }.toList()

    @Test
    fun runsFlywayOnTheDatabaseOfTheEnvironment() {
        example.run("flywayMigrateDev")
        assertEquals(listOf("Success", "Success"), states(example.run("flywayInfoDev")))
        // Prod is still pending, so migrating dev left the prod database untouched.
        assertEquals(listOf("Pending", "Pending"), states(example.run("flywayInfoProd")))
        example.run("flywayValidateDev")
        example.run("flywayCleanDev")
        assertEquals(listOf("Pending", "Pending"), states(example.run("flywayInfoDev")))
        example.run("flywayBaselineDev")
        assertEquals(listOf("Baseline", "Pending"), states(example.run("flywayInfoDev")))
        example.run("flywayRepairDev")
    }
}
