// Stand-in for PlaceholderAPI: the base class of an expansion.
package me.clip.placeholderapi.expansion

import me.clip.placeholderapi.PlaceholderAPI

import org.bukkit.entity.Player

abstract class PlaceholderExpansion {
    abstract fun getIdentifier(): String

    abstract fun getAuthor(): String

    abstract fun getVersion(): String

    open fun persist(): Boolean = false

    open fun onPlaceholderRequest(player: Player?, params: String): String? = null

    /**
     * Always true here with no canRegister check, unlike PlaceholderAPI, where registering can
     * fail.
     */
    fun register(): Boolean {
        PlaceholderAPI.expansions[getIdentifier().lowercase()] = this
        return true
    }
}
