/*
 * Exposes per-player chain settings and the undo countdown to PlaceholderAPI under the mvpro
 * identifier. Each value is read fresh from the plugin or its undo manager on every request.
 */
package work.dynet.mvpro.placeholder

import me.clip.placeholderapi.expansion.PlaceholderExpansion

import org.bukkit.entity.Player

import work.dynet.mvpro.Main

class MVProExpansion(private val plugin: Main) : PlaceholderExpansion() {
    override fun getIdentifier(): String = "mvpro"

    override fun getAuthor(): String = plugin.description.authors.joinToString(", ")

    override fun getVersion(): String = plugin.description.version

    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads.
     */
    override fun persist(): Boolean = true

    override fun onPlaceholderRequest(player: Player?, params: String): String? {
        // Requests without a player return null, as do unknown params. Params are matched
        // case-insensitively.
        player ?: return null
        return when (params.lowercase()) {
            "chain" -> plugin.isChainEnabled(player).toString()
            "max" -> plugin.getMaxChain(player).toString()
            "self" -> plugin.getEffectiveMaxChain(player).toString()
            "chain_text" -> if (plugin.isChainEnabled(player)) plugin.chainOnText else plugin.chainOffText
            "undo_seconds" -> plugin.undoManager.getRemainingSeconds(player).toString()
            "undo_seconds_text" -> undoSeconds(player)
            else -> null
        }
    }

    /**
     * Picks the color prefix from the remaining seconds: 0 or less gives an empty string, 11 and
     * up uses &a, 4 to 10 uses &e, and 1 to 3 uses &c.
     */
    private fun undoSeconds(player: Player): String {
        val seconds = plugin.undoManager.getRemainingSeconds(player)
        return when {
            seconds <= 0L -> ""
            seconds > 10L -> "&a撤销倒计时：$seconds"
            seconds > 3L -> "&e撤销倒计时：$seconds"
            else -> "&c撤销倒计时：$seconds"
        }
    }
}
