/*
 * Bukkit plugin core for chain mining: it caches settings and message components from config.yml,
 * tracks which players have chain mode on, and saves each player's chosen chain size in data.yml
 * under "self.<uuid>". onEnable loads config before data.yml, then builds the undo manager,
 * registers the listener and command, and adds the PlaceholderAPI expansion only when that plugin
 * is present. The chain limit is decided in layers: the configured maximum, then a possibly lower
 * "mvpro.max.<n>" permission, then the player's own value if it fits.
 */
package work.dynet.mvpro

import java.io.File
import java.util.UUID

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

import work.dynet.mvpro.commands.MVProCommand
import work.dynet.mvpro.listeners.ChainListener
import work.dynet.mvpro.placeholder.MVProExpansion
import work.dynet.mvpro.undo.UndoManager

class Main : JavaPlugin() {

    /**
     * Held only in memory, so every player starts with chain mode off after a restart.
     */
    private val enabledPlayers = HashSet<UUID>()
    /**
     * Mirrors the "self" section of data.yml; on load it keeps only entries of 2 or more.
     */
    private val selfChains = HashMap<UUID, Int>()
    private val serializer = LegacyComponentSerializer.legacyAmpersand()

    private lateinit var dataFile: File
    private lateinit var dataConfig: FileConfiguration

    lateinit var undoManager: UndoManager
        private set

    var configuredMaxChain: Int = 64
        private set

    var consumeDurability: Boolean = true
        private set

    var requirePermission: Boolean = false
        private set

    /**
     * Config gives seconds, clamped to 5–60 and then multiplied by 1000; for example 90 becomes
     * 60000 and 2 becomes 5000.
     */
    var undoDurationMillis: Long = 15000
        private set

    var chainOnText: String = "&a已开启"
        private set

    var chainOffText: String = "&c未开启"
        private set

    private lateinit var messages: Map<String, Component>

    override fun onEnable() {
        saveDefaultConfig()
        reloadCachedConfig()

        loadData()
        undoManager = UndoManager(this)

        server.pluginManager.registerEvents(ChainListener(this), this)

        getCommand("mvpro")?.also {
            val command = MVProCommand(this)
            it.setExecutor(command)
            it.tabCompleter = command
        }

        if (server.pluginManager.getPlugin("PlaceholderAPI") != null) {
            MVProExpansion(this).register()
            logger.info("已注册 PlaceholderAPI 占位符 %mvpro_chain%")
        }

        logger.info("MVPro 连锁采集已启用")
    }

    override fun onDisable() {
        // The guard avoids a lateinit exception when enabling failed before loadData ran.
        if (::dataConfig.isInitialized) saveData()
        logger.info("MVPro 连锁采集已禁用")
    }

    fun reloadCachedConfig() {
        reloadConfig()

        // Clamped to 2–256, so 1 becomes 2 and 500 becomes 256.
        configuredMaxChain = config.getInt("max-chain", 64).coerceIn(2, 256)
        consumeDurability = config.getBoolean("consume-durability", true)
        requirePermission = config.getBoolean("require-permission", false)
        undoDurationMillis = config.getLong("undo-duration-seconds", 15L).coerceIn(5L, 60L) * 1000L
        chainOnText = config.getString("messages.chain-on-text", "&a已开启")!!
        chainOffText = config.getString("messages.chain-off-text", "&c未开启")!!

        // Rebuilt on every reload, so edited message text takes effect without a restart.
        messages = mapOf(
            "toggle-on" to messageFromConfig("toggle-on", "&a连锁采集模式已开启"),
            "toggle-off" to messageFromConfig("toggle-off", "&c连锁采集模式已关闭"),
            "no-permission" to messageFromConfig("no-permission", "&c你没有权限使用连锁采集"),
            "survival-only" to messageFromConfig("survival-only", "&c连锁采集仅在生存模式下可用"),
            "durability-reached" to messageFromConfig("durability-reached", "&c工具耐久不足，连锁采集停止"),
            "container-confirm-required" to messageFromConfig("container-confirm-required", "&e检测到可存储物品的方块，请输入 &f/mvpro confirm &e后重新挖掘"),
            "undo-available" to messageFromConfig("undo-available", "&e最近一次连锁可在 15 秒内使用 &f/mvpro undo &e撤销")
        )
    }

    fun message(key: String): Component {
        // A missing key returns a visible red notice instead of throwing.
        return messages[key] ?: serializer.deserialize("&c消息配置缺失: $key")
    }

    private fun messageFromConfig(key: String, fallback: String): Component {
        return serializer.deserialize(config.getString("messages.$key", fallback)!!)
    }

    private fun loadData() {
        dataFile = File(dataFolder, "data.yml")
        if (!dataFolder.exists()) dataFolder.mkdirs()
        if (!dataFile.exists()) dataFile.createNewFile()
        dataConfig = YamlConfiguration.loadConfiguration(dataFile)

        selfChains.clear()
        // With no "self" section, the map stays empty.
        val self = dataConfig.getConfigurationSection("self") ?: return
        for (key in self.getKeys(false)) {
            // Keys that are not valid UUIDs are skipped, and non-integer values read as -1 and are
            // dropped by the check below.
            val uuid = runCatching { UUID.fromString(key) }.getOrNull() ?: continue
            val chain = self.getInt(key, -1)
            if (chain >= 2) selfChains[uuid] = chain
        }
    }

    private fun saveData() {
        // Writes the whole file at once; set and clear call it on every change.
        dataConfig.save(dataFile)
    }

    internal fun enable(player: Player): Boolean {
        // Returns true only when the player was not already enabled; disable likewise reports
        // whether anything was removed.
        return enabledPlayers.add(player.uniqueId)
    }

    internal fun disable(player: Player): Boolean {
        return enabledPlayers.remove(player.uniqueId)
    }

    fun isChainEnabled(player: Player): Boolean {
        return enabledPlayers.contains(player.uniqueId)
    }

    // Highest valid "mvpro.max.<n>" permission, otherwise the configured limit
    fun getMaxChain(player: Player): Int {
        var permissionMax = -1
        player.effectivePermissions.forEach { permission ->
            val name = permission.permission
            if (name.startsWith("mvpro.max.")) {
                val max = name.removePrefix("mvpro.max.").toIntOrNull()
                // Values outside 2..configuredMaxChain are ignored, so a permission can only lower
                // the limit: with max-chain 64 and permissions mvpro.max.16 and mvpro.max.100, the
                // result is 16.
                if (max != null && max in 2..configuredMaxChain && max > permissionMax) {
                    permissionMax = max
                }
            }
        }
        return if (permissionMax > 0) permissionMax else configuredMaxChain
    }

    fun getSelfChain(player: Player): Int {
        val max = getMaxChain(player)
        val self = selfChains[player.uniqueId] ?: return -1
        // A saved value above the current limit stays stored but reads as -1 until the limit
        // allows it again.
        return if (self in 2..max) self else -1
    }

    fun setSelfChain(player: Player, value: Int): Boolean {
        val max = getMaxChain(player)
        // Checked against the player's own limit, not just the configured one.
        if (value !in 2..max) return false

        selfChains[player.uniqueId] = value
        dataConfig["self.${player.uniqueId}"] = value
        saveData()
        return true
    }

    fun clearSelfChain(player: Player): Boolean {
        val removed = selfChains.remove(player.uniqueId) != null
        // Assigning null removes the key from data.yml even if memory had no entry.
        dataConfig["self.${player.uniqueId}"] = null
        saveData()
        return removed
    }

    fun getEffectiveMaxChain(player: Player): Int {
        val self = getSelfChain(player)
        // With self 10 and limit 16 this returns 10, and with self 32 and limit 16 it returns 16.
        return if (self > 0) self else getMaxChain(player)
    }
}
