// Stand-in for the Paper API: commands and their senders (Adventure audiences keeping what they receive).
package org.bukkit.command

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component

open class CommandSender(val name: String) : Audience {
    /** Every message received, in order. */
    val messages = ArrayList<Component>()

    override fun sendMessage(message: Component) {
        messages += message
    }

    fun sendPlainMessage(message: String) = sendMessage(Component.text(message))
}

open class Command(val name: String)

class PluginCommand(name: String) : Command(name) {
    var executor: CommandExecutor? = null
        private set
    var tabCompleter: TabCompleter? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String>?
}
