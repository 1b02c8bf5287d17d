// Stand-in for PlaceholderAPI: the plug-in itself and the replacement of %<identifier>_<params>% placeholders.
package me.clip.placeholderapi

import me.clip.placeholderapi.expansion.PlaceholderExpansion

import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PlaceholderAPIPlugin : JavaPlugin()

object PlaceholderAPI {
    internal val expansions = HashMap<String, PlaceholderExpansion>()
    private val placeholder = Regex("%([^_%]+)_([^%]+)%")

    /** Replaces each placeholder that a registered expansion answers; others stay as they are. */
    fun setPlaceholders(player: Player?, text: String): String = placeholder.replace(text) {
        expansions[it.groupValues[1].lowercase()]?.onPlaceholderRequest(player, it.groupValues[2]) ?: it.value
    }
}
