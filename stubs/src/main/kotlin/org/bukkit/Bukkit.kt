// Stand-in for the Paper API and a Paper server: Bukkit, GameMode, Material, Location, World and the host that loads plug-ins.
package org.bukkit

import java.io.File
import java.util.UUID
import java.util.logging.Logger

import me.clip.placeholderapi.PlaceholderAPIPlugin

import org.bukkit.block.Block
import org.bukkit.block.Container
import org.bukkit.block.data.BlockData
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin

object Bukkit {
    lateinit var server: Server
        internal set

    fun getPluginManager(): PluginManager = server.pluginManager

    fun getWorld(uid: UUID): World? = server.world.takeIf { it.uid == uid }
}

enum class GameMode { SURVIVAL, CREATIVE }

enum class Material(val maxDurability: Int = 0) {
    AIR, STONE, DIRT, COAL_ORE, IRON_ORE, CHEST, BARREL,
    DIAMOND_PICKAXE(1561);

    val isAir: Boolean get() = this == AIR
}

class Location(var x: Double, var y: Double, var z: Double) {
    fun add(x: Double, y: Double, z: Double): Location = apply { this.x += x; this.y += y; this.z += z }

    fun distanceSquared(other: Location): Double =
        (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z)
}

class World {
    val uid: UUID = UUID.randomUUID()
    internal val blocks = HashMap<List<Int>, BlockData>()
    internal val inventories = HashMap<List<Int>, Inventory>()

    /** Items dropped in the world, lying there until a player picks them up. */
    val droppedItems = ArrayList<ItemStack>()

    fun getBlockAt(x: Int, y: Int, z: Int): Block = Block(this, x, y, z)

    /**
     * Every chunk counts as loaded here, unlike Paper, where this is false for a chunk not in
     * memory.
     */
    fun isChunkLoaded(x: Int, z: Int): Boolean = true

    /**
     * Only adds the stack to droppedItems, whereas Paper spawns an item entity near the location.
     */
    fun dropItemNaturally(location: Location, item: ItemStack) {
        droppedItems += item
    }
}

/** The host: one world, one player, the plug-ins of plugin.yml and PlaceholderAPI, in [folder]. */
class Server(val folder: File) {
    val pluginManager = PluginManager()
    val console = CommandSender("CONSOLE")
    val world = World()
    val player = Player("Steve")
    internal val commands = HashMap<String, PluginCommand>()

    fun start() {
        Bukkit.server = this
        enable(PlaceholderAPIPlugin(), PluginDescriptionFile("PlaceholderAPI", "stand-in", emptyList()))
        val yml = YamlConfiguration.load(javaClass.classLoader.getResource("plugin.yml")!!.readText())
        val plugin = Class.forName(yml.getString("main", null)).getDeclaredConstructor().newInstance() as JavaPlugin
        yml.getConfigurationSection("commands")?.getKeys(false)?.forEach { commands[it] = PluginCommand(it) }
        val name = yml.getString("name", null)!!
        enable(plugin, PluginDescriptionFile(name, yml.getString("version", "")!!, listOfNotNull(yml.getString("author", null))))
    }

    private fun enable(plugin: JavaPlugin, description: PluginDescriptionFile) {
        plugin.server = this
        plugin.description = description
        plugin.dataFolder = File(folder, "plugins/${description.name}")
        plugin.logger = Logger.getLogger(description.name)
        pluginManager.plugins[description.name] = plugin
        plugin.onEnable()
    }

    fun stop() {
        pluginManager.plugins.values.reversed().forEach { it.onDisable() }
        pluginManager.plugins.clear()
    }

    fun dispatchCommand(sender: CommandSender, line: String): Boolean {
        val args = line.split(" ")
        val command = commands[args[0].lowercase()]
        if (command == null) {
            sender.sendPlainMessage("Unknown command. Type \"/help\" for help.")
            return false
        }
        return command.executor!!.onCommand(sender, command, args[0], args.drop(1).toTypedArray())
    }

    fun tabComplete(sender: CommandSender, line: String): List<String> {
        val args = line.split(" ")
        val command = commands[args[0].lowercase()] ?: return emptyList()
        return command.tabCompleter?.onTabComplete(sender, command, args[0], args.drop(1).toTypedArray()) ?: emptyList()
    }

    /** The player breaks [block]: unless the event is cancelled, its drops fall, it turns to air and the tool wears. */
    fun breakBlock(block: Block): Boolean {
        val event = BlockBreakEvent(block, player)
        pluginManager.callEvent(event)
        if (event.isCancelled) return false
        val tool = player.inventory.itemInMainHand
        val drops = block.getDrops(tool, player) + ((block.state as? Container)?.inventory?.contents?.filterNotNull() ?: emptyList())
        drops.forEach { world.dropItemNaturally(block.location, it) }
        block.type = Material.AIR
        // Every break costs exactly one damage point, unlike the game, where Unbreaking can skip
        // the wear.
        if (tool.type.maxDurability > 0) {
            val meta = tool.itemMeta as Damageable
            meta.damage++
            if (meta.damage >= tool.type.maxDurability) player.inventory.setItemInMainHand(null) else tool.itemMeta = meta
        }
        return true
    }

    fun pickup() {
        world.droppedItems.forEach(player.inventory::addItem)
        world.droppedItems.clear()
    }
}
