// Stand-in for the Paper API: the base class of a plug-in, set up by the stand-in Server.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger

import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.PluginDescriptionFile

abstract class JavaPlugin {
    lateinit var server: Server
        internal set
    lateinit var description: PluginDescriptionFile
        internal set
    lateinit var dataFolder: File
        internal set
    lateinit var logger: Logger
        internal set
    /**
     * Unlike Bukkit's lazily loading getConfig, reading this before reloadConfig throws.
     */
    lateinit var config: FileConfiguration
        private set

    open fun onEnable() {}

    open fun onDisable() {}

    fun getCommand(name: String): PluginCommand? = server.commands[name]

    /** Copies config.yml out of the plug-in's jar when the data folder has none. */
    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        javaClass.getResourceAsStream("/config.yml")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    fun reloadConfig() {
        config = YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml"))
    }
}
