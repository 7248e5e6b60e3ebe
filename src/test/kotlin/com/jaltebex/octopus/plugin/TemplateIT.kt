/*
 * Runs the template tasks of the example and checks the filled-in properties in the source and
 * build folders, the war, and the printed resource description.
 */
package com.jaltebex.octopus.plugin

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TemplateIT {
    private val example = Example()

    @After
    fun tearDown() = example.delete()

    @Test
    fun buildsWithTheTokensOfTheEnvironment() {
        val output = example.run("octopusDevBuild")
        assertEquals("app.environment=dev\napp.greeting=Hello from dev\n", example.read("src/main/resources/application.properties"))
        assertEquals(example.read("src/main/resources/application.properties"), example.read("build/main/resources/application.properties"))
        assertFalse(File(example.dir, "src/main/resources/notes.txt").exists())
        assertTrue(File(example.dir, "build/libs/example.war").isFile)
        // The output names the config folder used and where the file lands inside the war.
        assertTrue(output, output.contains("config/dev\nFileName: application.properties\nTargetPath: WEB-INF/classes\n"))

        // Gradle started in another folder, pointed at the project with -p
        example.run("-p", example.dir.path, "octopusProdReplace", from = example.dir.parentFile)
        // The prod values overwrite the dev file, which shows the -p run reached the same project.
        assertEquals("app.environment=prod\napp.greeting=Hello from prod\n", example.read("src/main/resources/application.properties"))
    }
}
