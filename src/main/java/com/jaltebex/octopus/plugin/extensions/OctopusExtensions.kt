package com.jaltebex.octopus.plugin.extensions

/**
 * ignoringTemplate and fileDestination can be set from outside; the three folder paths are fixed
 * internal values. The class is open so that Gradle can decorate it.
 */
open class OctopusExtensions {
    /** Folder to use for the octopus templates */
    internal val templateDir: String = "config/_template"

    /** Folder where you save specific config files */
    internal val configFolder: String = "config/"

    /** Resources folder */
    internal val resourceFolder: String = "main/resources"

    /** Template entries to ignore */
    var ignoringTemplate: List<String>? = null

    /** File name to target path */
    var fileDestination: Map<String, String>? = null
}
