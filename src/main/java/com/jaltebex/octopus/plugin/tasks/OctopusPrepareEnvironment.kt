/*
 * Reads .properties files from one environment's config folder and pushes their values into other
 * build tasks and the Flyway extension before those run. The action works in a fixed order. It
 * first sets up the template copy task, with token replacement from every property file except
 * cargo.properties and flyway.properties. It then loads cargo.properties into a field that the
 * remote and local Cargo task setup reads, and finally loads flyway.properties and applies it. The
 * Cargo tasks are found by name: a fixed prefix followed by Utils.uppercaseFirstSymbol of
 * folderName.
 */
package com.jaltebex.octopus.plugin.tasks

import com.bmuschko.gradle.cargo.convention.CargoPluginExtension
import com.bmuschko.gradle.cargo.convention.Deployable
import com.bmuschko.gradle.cargo.convention.ZipUrlInstaller
import com.bmuschko.gradle.cargo.tasks.local.LocalCargoContainerTask
import com.bmuschko.gradle.cargo.tasks.remote.RemoteCargoContainerTask
import com.jaltebex.octopus.plugin.extensions.OctopusExtensions
import com.jaltebex.octopus.plugin.utils.Utils
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Properties
import org.apache.tools.ant.filters.ReplaceTokens
import org.flywaydb.gradle.FlywayExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.TaskAction

/**
 * octopusExtensions is resolved when the task is constructed, so the OctopusExtensions extension
 * must already be registered; Gradle's getByType throws otherwise.
 */
open class OctopusPrepareEnvironment : DefaultTask() {

    /**
     * Picks the subfolder of configFolder to read and supplies the suffix of the Cargo task names;
     * in those names null becomes an empty suffix.
     */
    var folderName: String? = null
    /**
     * When null, prepareCopyTask configures nothing but still loads the token properties.
     */
    var copyAndReplaceTask: Copy? = null
    /**
     * Filled by prepareCargoProperties on each run; the Cargo setup methods dereference it with
     * !!, so they must run after it.
     */
    var cargoProperties: Properties? = null
    /**
     * Filled by prepareFlywayProperties; prepareFlywayTask dereferences it with !!, so it must run
     * second.
     */
    var flywayProperties: Properties? = null
    var cargoExtensions: CargoPluginExtension = CargoPluginExtension()

    var octopusExtensions: OctopusExtensions = project.extensions.getByType(OctopusExtensions::class.java)

    @TaskAction
    fun task() {
        // The order matters: the two property fields start null and are only assigned by their
        // prepare steps, which run before the steps that read them.
        prepareCopyTask()
        prepareCargoProperties()
        prepareRemoteTasks()
        prepareLocalTasks()
        prepareFlywayProperties()
        prepareFlywayTask()
    }

    private fun prepareLocalTasks() {
        // getByName throws if a task with the built name is missing, and the cast fails if the
        // task is not a LocalCargoContainerTask.
        prepareLocalCargoTask(project.tasks.getByName("cargoRunLocal" + Utils.uppercaseFirstSymbol(folderName ?: "")) as LocalCargoContainerTask)
        prepareLocalCargoTask(project.tasks.getByName("cargoStartLocal" + Utils.uppercaseFirstSymbol(folderName ?: "")) as LocalCargoContainerTask)
        prepareLocalCargoTask(project.tasks.getByName("cargoStopLocal" + Utils.uppercaseFirstSymbol(folderName ?: "")) as LocalCargoContainerTask)
        prepareLocalCargoTask(project.tasks.getByName("cargoRedeployLocal" + Utils.uppercaseFirstSymbol(folderName ?: "")) as LocalCargoContainerTask)
    }

    private fun prepareLocalCargoTask(task: LocalCargoContainerTask) {
        task.containerId = cargoProperties?.getProperty("containerId")
        // port is required: Integer.valueOf throws NumberFormatException when the key is missing
        // or not numeric.
        task.port = Integer.valueOf(cargoProperties?.getProperty("port"))
        val dep = Deployable()
        // deployable.file is required; the deployable's context comes from deployable.context.
        dep.file = File(cargoProperties?.getProperty("deployable.file"))
        dep.context = cargoProperties?.getProperty("deployable.context")
        // Replaces any deployables configured earlier, so each task ends up with exactly this one.
        task.deployables = ArrayList()
        task.deployables.add(dep)

        // A missing timeout becomes 0, while a non-numeric value throws NumberFormatException;
        // local.rmiPort below follows the same rule.
        task.timeout = (cargoProperties?.getProperty("timeout") ?: "0").toInt()

        task.jvmArgs = cargoProperties?.getProperty("local.jvmArgs")
        task.homeDir = File(cargoProperties?.getProperty("local.homeDir") ?: "")
        task.configType = cargoProperties?.getProperty("local.configType")
        task.configHomeDir = File(cargoProperties?.getProperty("local.configHomeDir") ?: "")
        task.outputFile = File(cargoProperties?.getProperty("local.outputFile") ?: "")
        task.logFile = File(cargoProperties?.getProperty("local.logFile") ?: "")
        task.rmiPort = (cargoProperties?.getProperty("local.rmiPort") ?: "0").toInt()

        // Keys with the prefix are passed on without it
        task.containerProperties = task.containerProperties +
                (cargoProperties!!.filter { it.key.toString().startsWith("local.containerProperties.") }
                        .map { it.key.toString().replace("local.containerProperties.", "") to it.value }.toMap()).mapValues({ entry -> entry.value.toString() })

        // Example: local.systemProperties.log.level=debug yields the entry log.level to debug.
        // With the map +, a key from the file replaces an existing key of the same name, and
        // replace strips every occurrence of the prefix, not only the leading one.
        task.systemProperties = task.systemProperties +
                (cargoProperties!!.filter { it.key.toString().startsWith("local.systemProperties.") }
                        .map { it.key.toString().replace("local.systemProperties.", "") to it.value }.toMap()).mapValues({ entry -> entry.value.toString() })

        // A fresh installer is built on each call, so the four local tasks never share one
        // instance.
        val zip = ZipUrlInstaller()
        zip.setDownloadDir(File(cargoProperties?.getProperty("local.zipUrlInstaller.downloadDir") ?: ""))
        zip.setExtractDir(File(cargoProperties?.getProperty("local.zipUrlInstaller.extractDir") ?: ""))
        zip.setInstallUrl(cargoProperties?.getProperty("local.zipUrlInstaller.installUrl"))
        task.zipUrlInstaller = zip
    }

    private fun prepareRemoteTasks() {
        // These three remote tasks get the same shared container, port and deployable settings as
        // the local ones, plus the remote.* keys.
        prepareRemoteCargoTask(project.tasks.getByName("cargoDeployRemote" + Utils.uppercaseFirstSymbol(folderName ?: "")) as RemoteCargoContainerTask)
        prepareRemoteCargoTask(project.tasks.getByName("cargoUndeployRemote" + Utils.uppercaseFirstSymbol(folderName ?: "")) as RemoteCargoContainerTask)
        prepareRemoteCargoTask(project.tasks.getByName("cargoRedeployRemote" + Utils.uppercaseFirstSymbol(folderName ?: "")) as RemoteCargoContainerTask)
    }

    private fun prepareRemoteCargoTask(task: RemoteCargoContainerTask) {
        task.containerId = cargoProperties?.getProperty("containerId")
        // As in the local setup, a missing or non-numeric port throws NumberFormatException.
        task.port = Integer.valueOf(cargoProperties?.getProperty("port"))
        val dep = Deployable()
        dep.file = File(cargoProperties?.getProperty("deployable.file"))
        dep.context = cargoProperties?.getProperty("deployable.context")
        task.deployables = ArrayList()
        task.deployables.add(dep)

        // These are read as raw strings; an absent key leaves the field null.
        task.protocol = cargoProperties?.getProperty("remote.protocol")
        task.hostname = cargoProperties?.getProperty("remote.hostname")
        task.username = cargoProperties?.getProperty("remote.username")
        task.password = cargoProperties?.getProperty("remote.password")

        // Example: remote.containerProperties.cargo.remote.uri=x is added as cargo.remote.uri to
        // x, overriding any existing entry with that key.
        task.containerProperties = task.containerProperties +
                (cargoProperties!!.filter { it.key.toString().startsWith("remote.containerProperties.") }
                        .map { it.key.toString().replace("remote.containerProperties.", "") to it.value }.toMap())
                        .mapValues({ entry -> entry.value.toString() })
    }

    private fun prepareFlywayTask() {

        // Gradle's getByType throws if the Flyway plugin has not registered its extension.
        val flywayExtensions = project.extensions.getByType(FlywayExtension::class.java)

        flywayExtensions.driver = flywayProperties?.getProperty("driver")
        flywayExtensions.url = flywayProperties?.getProperty("url")
        flywayExtensions.user = flywayProperties?.getProperty("user")
        flywayExtensions.password = flywayProperties?.getProperty("password")
        flywayExtensions.table = flywayProperties?.getProperty("table")
        // Every key that starts with schemas, such as schemas.1 and schemas.2, adds its value.
        // Properties iterates in hash order, so the array order need not match the file order; the
        // same holds for locations, resolvers and callbacks.
        flywayExtensions.schemas = flywayProperties!!.filter { it.key.toString().startsWith("schemas") }
                .map { it.value.toString() }.toTypedArray()
        flywayExtensions.baselineVersion = flywayProperties?.getProperty("baselineVersion")
        flywayExtensions.baselineDescription = flywayProperties?.getProperty("baselineDescription")
        flywayExtensions.locations = flywayProperties!!.filter { it.key.toString().startsWith("locations") }
                .map { it.value.toString() }.toTypedArray()
        flywayExtensions.resolvers = flywayProperties!!.filter { it.key.toString().startsWith("resolvers") }
                .map { it.value.toString() }.toTypedArray()
        // toBoolean gives true only for "true", ignoring case, and false for any other text; an
        // absent key keeps the value null.
        flywayExtensions.skipDefaultResolvers = flywayProperties?.getProperty("skipDefaultResolvers")?.toBoolean()
        flywayExtensions.sqlMigrationPrefix = flywayProperties?.getProperty("sqlMigrationPrefix")
        flywayExtensions.repeatableSqlMigrationPrefix = flywayProperties?.getProperty("repeatableSqlMigrationPrefix")
        flywayExtensions.sqlMigrationSeparator = flywayProperties?.getProperty("sqlMigrationSeparator")
        flywayExtensions.sqlMigrationSuffix = flywayProperties?.getProperty("sqlMigrationSuffix")
        flywayExtensions.encoding = flywayProperties?.getProperty("encoding")
        // Example: placeholders.env=prod adds env to prod, and a file key replaces an existing
        // placeholder of the same name.
        val placeholders = flywayExtensions.placeholders ?: emptyMap()
        // File placeholders are merged into the extension's placeholder map, or into an empty one
        // when that map is null.
        flywayExtensions.placeholders = placeholders + flywayProperties!!.filter { it.key.toString().startsWith("placeholders.") }
                .map { it.key.toString().replace("placeholders.", "") to it.value }.toMap().mapValues { entry -> entry.value.toString() }
        flywayExtensions.placeholderReplacement = flywayProperties?.getProperty("placeholderReplacement")?.toBoolean()
        flywayExtensions.placeholderPrefix = flywayProperties?.getProperty("placeholderPrefix")
        flywayExtensions.placeholderSuffix = flywayProperties?.getProperty("placeholderSuffix")
        flywayExtensions.target = flywayProperties?.getProperty("target")
        flywayExtensions.callbacks = flywayProperties!!.filter { it.key.toString().startsWith("callbacks") }
                .map { it.value.toString() }.toTypedArray()
        flywayExtensions.skipDefaultCallbacks = flywayProperties?.getProperty("skipDefaultCallbacks")?.toBoolean()
        flywayExtensions.outOfOrder = flywayProperties?.getProperty("outOfOrder")?.toBoolean()
        flywayExtensions.validateOnMigrate = flywayProperties?.getProperty("validateOnMigrate")?.toBoolean()
        flywayExtensions.cleanOnValidationError = flywayProperties?.getProperty("cleanOnValidationError")?.toBoolean()
        flywayExtensions.ignoreFutureMigrations = flywayProperties?.getProperty("ignoreFutureMigrations")?.toBoolean()
        flywayExtensions.cleanDisabled = flywayProperties?.getProperty("cleanDisabled")?.toBoolean()
        flywayExtensions.baselineOnMigrate = flywayProperties?.getProperty("baselineOnMigrate")?.toBoolean()
    }

    private fun prepareFlywayProperties() {
        // The name must match exactly, so only a file named flyway.properties inside the
        // environment folder is loaded.
        flywayProperties = prepareProperties({ it.name.equals("flyway.properties") })
    }

    private fun prepareCargoProperties() {
        cargoProperties = prepareProperties({ it.name.equals("cargo.properties") })
    }

    private fun prepareCopyTask() {
        // templateDir and projectResourceDir sit under the root project folder, while
        // buildResourceDir sits under the build folder.
        val templateDir = File(project.rootDir.path + File.separator + octopusExtensions.templateDir)
        val buildResourceDir = File(project.buildDir.path + File.separator + octopusExtensions.resourceFolder)
        val projectResourceDir = File(project.rootDir.path + File.separator + "src/" + octopusExtensions.resourceFolder)
        // Every step uses ?., so with no copy task these calls do nothing.
        copyAndReplaceTask?.from(templateDir)
        // A copy task has one destination: the same copy is repeated into buildResourceDir after it.
        copyAndReplaceTask?.doLast { task -> project.copy { it.with((task as Copy).rootSpec).into(buildResourceDir) } }
        // The primary destination is the source resource folder under src/.
        copyAndReplaceTask?.into(projectResourceDir)
        copyAndReplaceTask?.include("**/*")
        // A null ignore list means nothing is excluded.
        copyAndReplaceTask?.exclude(octopusExtensions.ignoringTemplate ?: emptyList())

        // Gathers tokens from every other file in the folder; when two files define the same key,
        // the file loaded later wins.
        val props = prepareProperties({!it.name.equals("cargo.properties") && !it.name.equals("flyway.properties")})
        // Ant's ReplaceTokens swaps @key@ markers in the copied files for the matching property
        // values by default.
        copyAndReplaceTask?.filter(mapOf("tokens" to props), ReplaceTokens::class.java)
        copyAndReplaceTask?.ant?.setProperty("overwrite", true)
    }

    /**
     * Loads into one Properties object every regular file in the environment folder that the
     * predicate accepts.
     */
    fun prepareProperties(filter: (File) -> Boolean): Properties {
        val props = Properties()

        // The folder path is configFolder joined with folderName, under the project folder. When it
        // is not a directory, an empty Properties is returned.
        val configFolder = project.file(octopusExtensions.configFolder + File.separator + folderName)
        // A missing folder, or a path that is a plain file, gives an empty result instead of an
        // error.
        if (configFolder.isDirectory) {
            // listFiles is not recursive, so subfolders are skipped, and its order is unspecified,
            // which decides which value wins for duplicate keys.
            configFolder.listFiles()
                    .filter { it.isFile }
                    .filter(filter)
                    .forEach {
                        // The file is read as UTF-8 through a Reader, and use closes the stream
                        // even when load throws.
                        InputStreamReader(FileInputStream(it), "UTF-8").use { reader -> props.load(reader) }
                    }
        }
        return props
    }
}
