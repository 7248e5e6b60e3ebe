/*
 * Applies the Java, Cargo and Flyway plugins, registers an "octopus" extension, and builds one set
 * of environment tasks for each subfolder of the configured config folder. The "_template"
 * subfolder is skipped. Each remaining subfolder gets an OctopusPrepareEnvironment task, and all
 * other tasks made for that folder depend on it: a Copy "Replace" task, an OctopusBuild task,
 * Cargo local and remote tasks, and Flyway wrapper tasks. The helpers read the project and
 * extension from fields rather than parameters, so apply must set both fields before it calls
 * createTasks.
 */
package com.jaltebex.octopus.plugin

import com.bmuschko.gradle.cargo.CargoBasePlugin
import com.bmuschko.gradle.cargo.tasks.local.CargoRedeployLocal
import com.bmuschko.gradle.cargo.tasks.local.CargoRunLocal
import com.bmuschko.gradle.cargo.tasks.local.CargoStartLocal
import com.bmuschko.gradle.cargo.tasks.local.CargoStopLocal
import com.bmuschko.gradle.cargo.tasks.remote.CargoDeployRemote
import com.bmuschko.gradle.cargo.tasks.remote.CargoRedeployRemote
import com.bmuschko.gradle.cargo.tasks.remote.CargoUndeployRemote
import com.jaltebex.octopus.plugin.extensions.OctopusExtensions
import com.jaltebex.octopus.plugin.tasks.OctopusBuild
import com.jaltebex.octopus.plugin.tasks.OctopusPrepareEnvironment
import com.jaltebex.octopus.plugin.utils.Utils
import org.flywaydb.gradle.FlywayPlugin
import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.Copy
import java.io.File

class GradleOctopusPlugin : Plugin<Project> {

    /**
     * Both fields are null until apply assigns them, and every helper reaches them through safe
     * calls.
     */
    private var octopus: OctopusExtensions? = null
    private var project: Project? = null

    override fun apply(project: Project) {
        with(project) {

            // These plugins supply the processResources, build and flyway* tasks that the helpers
            // later look up with getByName. getByName throws if a task is missing.
            plugins.apply(JavaPlugin::class.java)
            plugins.apply(CargoBasePlugin::class.java)
            plugins.apply(FlywayPlugin::class.java)

            octopus = extensions.create("octopus", OctopusExtensions::class.java)
            // This assignment must come before createTasks, because the helpers read this field
            // and not the lambda receiver.
            this@GradleOctopusPlugin.project = project

            createTasks()
        }
    }

    private fun createTasks() {
        // Resolves configFolder against the project directory; for example, "config" under /proj
        // becomes /proj/config.
        val configDir = project?.projectDir.let { File(it, octopus?.configFolder) }
        // If the folder is missing or is a plain file, no octopus tasks are created and no error
        // is raised.
        if (configDir.exists() && configDir.isDirectory) {
            prepareTasks(configDir).forEach { createTask(it) }
        }
    }

    /**
     * The first value in the pair is the prepare task name and the second is the folder name;
     * folder "dev" gives the pair ("octopusDev", "dev").
     */
    private fun createTask(it: Pair<String, String>) {
        project?.tasks?.create(it.first, OctopusPrepareEnvironment::class.java)?.apply {
            this.folderName = it.second
            this.group = "octopus prepare environment"
            // createBuildTask runs first so the prepare task receives its copyAndReplaceTask
            // before the other tasks are wired to it.
            createBuildTask(it, this)
            createCargoTask(it, this)
            createFlywayTask(it, this)
        }
    }

    /**
     * Wraps each of the six shared Flyway tasks in a DefaultTask per folder, such as
     * flywayMigrateDev, which depends on both the shared task and the prepare task. The shared
     * task is given mustRunAfter on every folder's prepare task, so the environment is prepared
     * before Flyway runs.
     */
    private fun createFlywayTask(it: Pair<String, String>, task: OctopusPrepareEnvironment) {
        val flywayMigrate = project?.tasks?.getByName("flywayMigrate")
            ?.apply { mustRunAfter(task) }
        project?.tasks?.create("flywayMigrate${Utils.uppercaseFirstSymbol(it.second)}", DefaultTask::class.java)
            ?.dependsOn(flywayMigrate)
            ?.dependsOn(task)
            ?.apply {
                group = "octopus flyway migrate"
            }

        val flywayClean = project?.tasks?.getByName("flywayClean")
            ?.apply { mustRunAfter(task) }
        project?.tasks?.create("flywayClean${Utils.uppercaseFirstSymbol(it.second)}", DefaultTask::class.java)
            ?.dependsOn(flywayClean)
            ?.dependsOn(task)
            ?.apply {
                group = "octopus flyway clean"
            }

        val flywayInfo = project?.tasks?.getByName("flywayInfo")
            ?.apply { mustRunAfter(task) }
        project?.tasks?.create("flywayInfo${Utils.uppercaseFirstSymbol(it.second)}", DefaultTask::class.java)
            ?.dependsOn(flywayInfo)
            ?.dependsOn(task)
            ?.apply {
                group = "octopus flyway info"
            }

        val flywayValidate = project?.tasks?.getByName("flywayValidate")
            ?.apply { mustRunAfter(task) }
        project?.tasks?.create("flywayValidate${Utils.uppercaseFirstSymbol(it.second)}", DefaultTask::class.java)
            ?.dependsOn(flywayValidate)
            ?.dependsOn(task)
            ?.apply {
                group = "octopus flyway validate"
            }

        val flywayBaseline = project?.tasks?.getByName("flywayBaseline")
            ?.apply { mustRunAfter(task) }
        project?.tasks?.create("flywayBaseline${Utils.uppercaseFirstSymbol(it.second)}", DefaultTask::class.java)
            ?.dependsOn(flywayBaseline)
            ?.dependsOn(task)
            ?.apply {
                group = "octopus flyway baseline"
            }

        val flywayRepair = project?.tasks?.getByName("flywayRepair")
            ?.apply { mustRunAfter(task) }
        project?.tasks?.create("flywayRepair${Utils.uppercaseFirstSymbol(it.second)}", DefaultTask::class.java)
            ?.dependsOn(flywayRepair)
            ?.dependsOn(task)
            ?.apply {
                group = "octopus flyway repair"
            }
    }

    /**
     * Both helpers take the folder name, so the Cargo tasks are suffixed with it, for example
     * cargoDeployRemoteDev.
     */
    private fun createCargoTask(it: Pair<String, String>, task: OctopusPrepareEnvironment) {
        configureRemoteContainerTasks(it.second, project, task)
        configureLocalContainerTasks(it.second, project, task)
    }

    private fun configureLocalContainerTasks(
        name: String,
        project: Project?,
        task: OctopusPrepareEnvironment
    ) {
        // Unlike the Flyway wrappers, these Cargo tasks are created as new per-folder instances
        // that depend directly on the prepare task.
        project?.tasks?.create("cargoRunLocal${Utils.uppercaseFirstSymbol(name)}", CargoRunLocal::class.java)
            ?.dependsOn(task)
            ?.apply { group = "octopus cargo run local" }

        project?.tasks?.create("cargoStartLocal${Utils.uppercaseFirstSymbol(name)}", CargoStartLocal::class.java)
            ?.dependsOn(task)
            ?.apply { group = "octopus cargo start local" }

        project?.tasks?.create("cargoStopLocal${Utils.uppercaseFirstSymbol(name)}", CargoStopLocal::class.java)
            ?.dependsOn(task)
            ?.apply { group = "octopus cargo stop local" }

        project?.tasks?.create("cargoRedeployLocal${Utils.uppercaseFirstSymbol(name)}", CargoRedeployLocal::class.java)
            ?.dependsOn(task)
            ?.apply { group = "octopus cargo redeploy local" }
    }

    private fun configureRemoteContainerTasks(
        name: String,
        project: Project?,
        task: OctopusPrepareEnvironment
    ) {
        project?.tasks?.create("cargoDeployRemote${Utils.uppercaseFirstSymbol(name)}", CargoDeployRemote::class.java)
            ?.dependsOn(task)
            ?.apply { group = "octopus cargo deploy remote" }

        project?.tasks?.create("cargoUndeployRemote${Utils.uppercaseFirstSymbol(name)}", CargoUndeployRemote::class.java)
            ?.dependsOn(task)
            ?.apply { group = "octopus cargo un deploy remote" }

        project?.tasks?.create("cargoRedeployRemote${Utils.uppercaseFirstSymbol(name)}", CargoRedeployRemote::class.java)
            ?.dependsOn(task)
            ?.apply { group = "octopus cargo redeploy remote" }
    }

    /**
     * Builds the chain prepare, then Replace copy, then the shared build task, then OctopusBuild.
     * For the pair ("octopusDev", "dev") it creates octopusDevReplace and octopusDevBuild.
     */
    private fun createBuildTask(it: Pair<String, String>, task: OctopusPrepareEnvironment) {
        val replace = project?.tasks?.create("${it.first}Replace", Copy::class.java)
        // Hands the new Copy task to the prepare task, so the prepare task can reach it through
        // copyAndReplaceTask.
        task.copyAndReplaceTask = replace
        replace?.apply {
            group = "octopus copy"
            dependsOn(task)
        }
        val processResources = project?.tasks?.getByName("processResources")
        // mustRunAfter only sets the order and does not add processResources to the task graph.
        // The same holds for build's mustRunAfter on replace.
        replace?.mustRunAfter(processResources)
        val build = project?.tasks?.getByName("build")
            ?.apply { mustRunAfter(replace) }
        project?.tasks?.create("${it.first}Build", OctopusBuild::class.java)
            ?.apply { folderName = it.second }
            ?.dependsOn(replace, build)
            ?.apply {
                group = "octopus build"
            }
    }

    /**
     * List of name octopus task to first, and folder name to second
     */
    private fun prepareTasks(configDir: File) =
        configDir.listFiles()
            .filter { it.isDirectory && it.name != "_template" }
            .map { it.name }
            .map { Pair("octopus${Utils.uppercaseFirstSymbol(it)}", it) }
}
