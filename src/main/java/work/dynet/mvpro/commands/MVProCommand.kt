/*
 * Handles the /mvpro player command and its tab completion for a chain-harvest mode. onCommand
 * switches on the first argument (toggle, self, undo, confirm) and hands per-player state to the
 * plugin's methods and its undoManager. A missing or unrecognised subcommand falls through to the
 * help text. Replies are written with ampersand colour codes and turned into Adventure components
 * by msg.
 */
package work.dynet.mvpro.commands

import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

import work.dynet.mvpro.Main
import work.dynet.mvpro.undo.UndoManager

class MVProCommand(private val plugin: Main) : CommandExecutor, TabCompleter {

    private val serializer = LegacyComponentSerializer.legacyAmpersand()

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // Every branch reads or changes per-player state, so a non-player sender is turned away
        // before the subcommand is looked at.
        if (sender !is Player) {
            sender.sendPlainMessage("仅玩家可使用此命令")
            return true
        }

        // The lowercase call makes subcommands case-insensitive; with no arguments the value is
        // null, no branch matches and control reaches the help text.
        when (args.firstOrNull()?.lowercase()) {
            "toggle" -> {
                if (plugin.isChainEnabled(sender)) {
                    plugin.disable(sender)
                    sender.sendMessage(msg("&c连锁采集模式已关闭"))
                } else {
                    // The permission is checked only when switching the mode on, and only if
                    // plugin.requirePermission is set; switching it off needs no permission.
                    if (plugin.requirePermission && !sender.hasPermission("mvpro.use")) {
                        sender.sendMessage(plugin.message("no-permission"))
                        return true
                    }
                    plugin.enable(sender)
                    sender.sendMessage(msg("&a连锁采集模式已开启"))
                }
                return true
            }
            "self" -> {
                val max = plugin.getMaxChain(sender)
                // Without a value the current setting is reported; a self value of zero or below
                // is shown as unset, meaning the admin cap applies.
                if (args.size < 2) {
                    val self = plugin.getSelfChain(sender)
                    if (self > 0) {
                        sender.sendMessage(msg("&a当前自设连锁上限: &e$self &a(管理员上限: &e$max&a)"))
                    } else {
                        sender.sendMessage(msg("&a未设置自设值，当前使用管理员上限: &e$max"))
                    }
                    return true
                }

                // 处理 clear 参数
                if (args[1].equals("clear", ignoreCase = true)) {
                    // clearSelfChain's boolean only chooses which reply to send; the cap shown
                    // afterwards is the admin value either way.
                    val hadValue = plugin.clearSelfChain(sender)
                    if (hadValue) {
                        sender.sendMessage(msg("&a已清除自设连锁上限，当前使用管理员上限: &e$max"))
                    } else {
                        sender.sendMessage(msg("&a你没有设置自设连锁上限，当前使用管理员上限: &e$max"))
                    }
                    return true
                }

                val num = args[1].toIntOrNull()
                if (num == null) {
                    sender.sendMessage(msg("&c请输入有效数字，或使用 &e/mvpro self clear &c清除自设值"))
                    return true
                }
                // Both bounds are inclusive: with max 64, 2 and 64 are accepted while 1 and 65 are
                // refused. If max is below 2 the range is empty and every number is refused.
                if (num !in 2..max) {
                    sender.sendMessage(msg("&c数值必须在 &e2 &c到 &e$max &c之间"))
                    return true
                }
                plugin.setSelfChain(sender, num)
                sender.sendMessage(msg("&a已设置连锁上限为 &e$num"))
                return true
            }
            "undo" -> {
                val result = plugin.undoManager.undo(sender)
                // The when covers all four UndoResult values, so each outcome gets its own reply.
                when (result) {
                    UndoManager.UndoResult.RESTORED -> sender.sendMessage(msg("&a已撤销最近一次连锁采集"))
                    UndoManager.UndoResult.NO_RECORD -> sender.sendMessage(msg("&c没有可以撤销的连锁采集记录"))
                    UndoManager.UndoResult.EXPIRED -> sender.sendMessage(msg("&c撤销记录已过期"))
                    UndoManager.UndoResult.NOTHING_RESTORED -> sender.sendMessage(msg("&c没有可恢复的方块，可能缺少掉落物或位置已被占用"))
                }
                return true
            }
            "confirm" -> {
                plugin.undoManager.confirmContainer(sender)
                // The reply is sent whatever confirmContainer does.
                sender.sendMessage(msg("&e已确认容器连锁采集，请在 15 秒内重新挖掘"))
                return true
            }
        }

        // 帮助信息
        val max = plugin.getMaxChain(sender)
        sender.sendMessage(msg("&e===== MVPro 连锁采集 ====="))
        sender.sendMessage(msg("&a/mvpro self <数字> &7- 设置自设连锁上限 (2~$max)"))
        sender.sendMessage(msg("&a/mvpro self &7- 查看当前自设值"))
        sender.sendMessage(msg("&a/mvpro undo &7- 撤销最近一次连锁采集"))
        sender.sendMessage(msg("&a/mvpro confirm &7- 确认下一次容器连锁采集"))
        sender.sendMessage(msg("&a/mvpro toggle &7- 切换连锁模式开关"))
        return true
    }

    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        alias: String,
        args: Array<out String>
    ): List<String> {
        if (args.size == 1) {
            val prefix = args[0].lowercase()
            return listOf("self", "toggle").filter { it.startsWith(prefix) }
        }
        if (args.size == 2 && args[0].lowercase() == "self") {
            // A sender that is not a player gets 64 as the cap for suggestions.
            val max = if (sender is Player) plugin.getMaxChain(sender) else 64
            val prefix = args[1].lowercase()
            // Suggestions are filtered by what has been typed: with max 64 the list is clear, 2,
            // 32, 64, and typing 3 leaves only 32.
            val suggestions = listOf("clear", "2", (max / 2).toString(), max.toString())
            return suggestions.filter { it.startsWith(prefix) }
        }
        return emptyList()
    }

    /**
     * Turns ampersand codes such as &a into formatted text for sendMessage.
     */
    private fun msg(text: String): TextComponent = serializer.deserialize(text)
}
