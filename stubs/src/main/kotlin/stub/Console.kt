// Stand-in for a Paper server's console: starts the stand-in Server in the current folder and plays one action a line.
package stub

import java.io.File

import me.clip.placeholderapi.PlaceholderAPI

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.block.Container
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable

private const val USAGE = "usage: /<command> | console <command> | tab <command> | sneak on|off | gamemode survival|creative | " +
    "perm <node> | hold <MATERIAL> [damage] | inv | fill x1 y1 z1 x2 y2 z2 <MATERIAL> | put x y z <MATERIAL> <amount> | " +
    "blocks | rightclick | break x y z | pickup | papi <text> | wait <seconds> | quit | stop"

fun main() {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4\$s] %5\$s%n")
    val server = Server(File("."))
    val player = server.player
    val world = server.world
    val legacy = LegacyComponentSerializer.legacyAmpersand()
    fun flush() = listOf(server.console, player).forEach { sender ->
        sender.messages.forEach { println("[${sender.name}] ${legacy.serialize(it)}") }
        sender.messages.clear()
    }
    server.start()
    flush()
    for (line in generateSequence(::readLine).map(String::trimStart)) {
        if (line.isBlank() || line.startsWith("#")) continue
        val args = line.trimEnd().split(Regex(" +"))
        val rest = line.substringAfter(" ", "")
        fun int(index: Int) = args[index].toInt()
        fun material(index: Int) = Material.valueOf(args[index].uppercase())
        try {
            when (args[0]) {
                "stop" -> break
                "console" -> server.dispatchCommand(server.console, rest.removePrefix("/"))
                "tab" -> println(server.tabComplete(player, rest.removePrefix("/")))
                "sneak" -> player.isSneaking = mapOf("on" to true, "off" to false).getValue(args[1])
                "gamemode" -> player.gameMode = GameMode.valueOf(args[1].uppercase())
                "perm" -> player.grantedPermissions += args[1]
                "hold" -> player.inventory.setItemInMainHand(
                    ItemStack(material(1)).apply { itemMeta = Damageable(args.getOrNull(2)?.toInt() ?: 0) })
                "inv" -> println(player.inventory.contents.filterNotNull())
                "fill" -> for (x in int(1)..int(4)) for (y in int(2)..int(5)) for (z in int(3)..int(6)) {
                    world.getBlockAt(x, y, z).type = material(7)
                }
                "put" -> (world.getBlockAt(int(1), int(2), int(3)).state as Container).inventory.addItem(ItemStack(material(4), int(5)))
                "blocks" -> println(world.blocks.values.groupingBy { it.material }.eachCount())
                "rightclick" -> server.pluginManager.callEvent(PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND))
                "break" -> server.breakBlock(world.getBlockAt(int(1), int(2), int(3)))
                "pickup" -> server.pickup()
                "papi" -> println(PlaceholderAPI.setPlaceholders(player, rest))
                "wait" -> Thread.sleep((args[1].toDouble() * 1000).toLong())
                "quit" -> server.pluginManager.callEvent(PlayerQuitEvent(player))
                else -> if (line.startsWith("/")) server.dispatchCommand(player, line.substring(1)) else println(USAGE)
            }
        } catch (e: RuntimeException) {
            println(USAGE)
        }
        flush()
    }
    server.stop()
    flush()
}
