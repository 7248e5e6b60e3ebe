/*
 * Gradle task that prints the extension's config folder joined with folderName, then each file
 * name and target path pair from fileDestination.
 */
package com.jaltebex.octopus.plugin.tasks

import com.jaltebex.octopus.plugin.extensions.OctopusExtensions
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class OctopusBuild : DefaultTask() {
  var folderName: String? = null
  /**
   * Resolved when the task is constructed, so OctopusExtensions must already be registered on the
   * project, or getByType throws.
   */
  var extensions: OctopusExtensions = project.extensions.getByType(OctopusExtensions::class.java)

  @TaskAction
  fun build() {
    println(extensions.configFolder + folderName)

    extensions.fileDestination?.forEach { (fileName, targetPath) ->
      println("FileName: $fileName")
      println("TargetPath: $targetPath")
      println()
    }
  }
}
