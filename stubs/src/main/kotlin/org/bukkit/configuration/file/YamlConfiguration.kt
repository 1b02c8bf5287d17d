// Stand-in for the Paper API: YAML configuration files, read and written with SnakeYAML.
package org.bukkit.configuration.file

import java.io.File

import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

open class FileConfiguration(map: MutableMap<String, Any?>) : ConfigurationSection(map) {
    /**
     * Parent folders must already exist here, unlike Bukkit, whose save creates them.
     */
    fun save(file: File) {
        file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(map))
    }
}

class YamlConfiguration(map: MutableMap<String, Any?>) : FileConfiguration(map) {
    companion object {
        fun load(text: String) = YamlConfiguration(Yaml().load<MutableMap<String, Any?>?>(text) ?: LinkedHashMap())

        fun loadConfiguration(file: File) = load(if (file.exists()) file.readText() else "")
    }
}
