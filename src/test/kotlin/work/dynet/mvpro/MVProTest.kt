/*
 * Runs the MVPro plug-in end to end on the stub server, as its single player. Each test starts a
 * fresh Server in a temp folder, which enables PlaceholderAPI and then the plug-in named in
 * plugin.yml, and stops it afterwards. The tests send commands, fire interact and quit events, and
 * break blocks along the x axis. They then check the &-coded chat lines, the placeholders, which
 * blocks are air, the drops and the tool damage. restartWith edits config.yml between a stop and a
 * start, which relies on the plug-in writing that file when enabled.
 */
package work.dynet.mvpro

import java.io.File

import me.clip.placeholderapi.PlaceholderAPI

import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.block.Container
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MVProTest {
    /**
     * JUnit gives each test a new empty folder, so config.yml and data.yml never carry over
     * between tests, but within one test they survive restartWith.
     */
    @TempDir
    lateinit var folder: File
    private lateinit var server: Server
    /**
     * A getter because every start builds a new Server and so a new player. After a restart the
     * player is again not sneaking, in survival, with no permissions and an empty inventory, and
     * the world is empty too.
     */
    private val player get() = server.player
    private val dataFolder get() = File(folder, "plugins/MVPro")
    /**
     * Turns received components into &-coded strings so they compare directly with the & codes of
     * the plug-in's messages.
     */
    private val legacy = LegacyComponentSerializer.legacyAmpersand()
    private val noRecord = listOf("&c没有可以撤销的连锁采集记录")
    private val nothingRestored = listOf("&c没有可恢复的方块，可能缺少掉落物或位置已被占用")
    private val durabilityReached = "&c工具耐久不足，连锁采集停止"

    @BeforeEach
    fun start() {
        server = Server(folder).apply { start() }
    }

    @AfterEach
    fun stop() = server.stop()

    /** Restarts the server with these lines of config.yml replaced. */
    private fun restartWith(vararg lines: String) {
        stop()
        val config = File(dataFolder, "config.yml")
        // The text before a line's first colon is its key, and each line starting with that key
        // and a colon is replaced whole. "max-chain: 1000" replaces "max-chain: 64", and "
        // toggle-on: ..." matches only a line with the same indentation.
        config.writeText(lines.fold(config.readText()) { text, line -> text.replace(Regex("(?m)^${line.substringBefore(':')}:.*$"), line) })
        start()
    }

    private fun run(line: String): List<String> {
        player.messages.clear()
        server.dispatchCommand(player, line)
        return seen()
    }

    /**
     * Clearing here means each call sees only what arrived since the previous run, interact or
     * seen.
     */
    private fun seen() = player.messages.map(legacy::serialize).also { player.messages.clear() }

    /**
     * The defaults, a main-hand right-click in the air, are the combination that toggles chain
     * mode when the player is sneaking and in survival.
     */
    private fun interact(action: Action = Action.RIGHT_CLICK_AIR, hand: EquipmentSlot = EquipmentSlot.HAND): List<String> {
        server.pluginManager.callEvent(PlayerInteractEvent(player, action, hand))
        return seen()
    }

    /**
     * An unknown name comes back unchanged, as %mvpro_nope% shows in the placeholder test.
     */
    private fun papi(name: String) = PlaceholderAPI.setPlaceholders(player, "%mvpro_$name%")

    private fun block(x: Int) = server.world.getBlockAt(x, 0, 0)

    /**
     * Fills x from 0 to length minus one, at y 0 and z 0; for example line(3) sets blocks 0, 1 and
     * 2.
     */
    private fun line(length: Int, material: Material = Material.IRON_ORE) = repeat(length) { block(it).type = material }

    private fun air(vararg x: Int) = x.map { block(it).type.isAir }

    /**
     * A diamond pickaxe lasts 1561 here, so hold(1557) leaves four breaks and hold(1560) leaves
     * one.
     */
    private fun hold(damage: Int = 0) =
        player.inventory.setItemInMainHand(ItemStack(Material.DIAMOND_PICKAXE).apply { itemMeta = Damageable(damage) })

    private fun damage() = (player.inventory.itemInMainHand.itemMeta as Damageable).damage

    /**
     * Switches chain mode on only when it is off, since toggle flips it; sneaking is set because
     * chained breaks need it.
     */
    private fun chainOn() {
        player.isSneaking = true
        run("mvpro toggle")
    }

    private fun count(items: Iterable<ItemStack?>, material: Material) = items.filter { it?.type == material }.sumOf { it!!.amount }

    @Test
    fun `enables from plugin yml and saves its files`() {
        assertTrue(File(dataFolder, "config.yml").readText().contains("max-chain: 64"))
        assertTrue(File(dataFolder, "data.yml").exists())
        assertTrue(server.pluginManager.getPlugin("MVPro") is Main)
        assertEquals("&e===== MVPro 连锁采集 =====", run("mvpro").first())
        assertEquals("64", papi("max"))
    }

    @Test
    fun `config values are clamped and messages come from config`() {
        // Out-of-range values are clamped: 1000 and 100 read back below as 256 and 60, and after
        // the next restart 1 and 1 read back as 2 and 5.
        restartWith("max-chain: 1000", "undo-duration-seconds: 100", "  toggle-on: \"&b开\"")
        assertEquals("256", papi("max"))
        player.isSneaking = true
        assertEquals(listOf("&b开"), interact())
        line(2)
        // Chain mode is on from the interact above, so this break chains and starts the countdown
        // that undo_seconds reports.
        server.breakBlock(block(0))
        assertEquals("60", papi("undo_seconds"))
        restartWith("max-chain: 1", "undo-duration-seconds: 1")
        assertEquals("2", papi("max"))
        line(2)
        // The restart brought a new player, so chain mode is switched on again.
        chainOn()
        server.breakBlock(block(0))
        assertEquals("5", papi("undo_seconds"))
        assertEquals("&c消息配置缺失: nope", legacy.serialize((server.pluginManager.getPlugin("MVPro") as Main).message("nope")))
    }

    @Test
    fun `sneaking right-click in the air toggles chain mode`() {
        player.isSneaking = true
        assertEquals(listOf("&a连锁采集模式已开启"), interact())
        assertEquals("true", papi("chain"))
        assertEquals(listOf("&c连锁采集模式已关闭"), interact())
    }

    @Test
    fun `toggle by hand needs sneaking, the main hand, right-click air, survival and permission`() {
        assertEquals(emptyList<String>(), interact())
        player.isSneaking = true
        assertEquals(emptyList<String>(), interact(hand = EquipmentSlot.OFF_HAND))
        assertEquals(emptyList<String>(), interact(Action.LEFT_CLICK_AIR))
        player.gameMode = GameMode.CREATIVE
        assertEquals(listOf("&c连锁采集仅在生存模式下可用"), interact())
        assertEquals("false", papi("chain"))
        restartWith("require-permission: true")
        player.isSneaking = true
        assertEquals(listOf("&c你没有权限使用连锁采集"), interact())
        player.grantedPermissions += "mvpro.use"
        assertEquals(listOf("&a连锁采集模式已开启"), interact())
    }

    @Test
    fun `mvpro toggle turns chain mode on and off`() {
        assertEquals(listOf("&a连锁采集模式已开启"), run("mvpro toggle"))
        assertEquals("true", papi("chain"))
        assertEquals(listOf("&c连锁采集模式已关闭"), run("mvpro toggle"))
        assertEquals("false", papi("chain"))
        restartWith("require-permission: true")
        assertEquals(listOf("&c你没有权限使用连锁采集"), run("mvpro toggle"))
        assertEquals("false", papi("chain"))
    }

    @Test
    fun `a sneaking break in chain mode breaks the connected vein`() {
        // The vein is x 0 to 4 plus the ore above x 2, which touches it on a face. The stone at x
        // 5 ends it, so six blocks break, six ores drop and the pickaxe takes six damage.
        line(5)
        block(5).type = Material.STONE
        server.world.getBlockAt(2, 1, 0).type = Material.IRON_ORE
        hold()
        chainOn()
        assertTrue(server.breakBlock(block(0)))
        assertEquals(listOf(true, true, true, true, true, false), air(0, 1, 2, 3, 4, 5))
        assertTrue(server.world.getBlockAt(2, 1, 0).type.isAir)
        assertEquals(6, count(server.world.droppedItems, Material.IRON_ORE))
        assertEquals(6, damage())
        // The undo hint is the last child of the last message, and clicking it runs /mvpro undo.
        assertEquals(ClickEvent.runCommand("/mvpro undo"), player.messages.last().children().last().clickEvent())
    }

    @Test
    fun `only the one block breaks without chain mode, sneaking, survival or a neighbour of its type`() {
        hold()
        // Rebuilds three ores and breaks x 0; the result is true when x 1 is still ore, meaning
        // nothing chained.
        val alone = { line(3); server.breakBlock(block(0)); air(0, 1) == listOf(true, false) }
        assertTrue(alone())
        chainOn()
        player.isSneaking = false
        assertTrue(alone())
        player.isSneaking = true
        player.gameMode = GameMode.CREATIVE
        assertTrue(alone())
        player.gameMode = GameMode.SURVIVAL
        // Its neighbours at x 1 and 2 are still iron from the last call, so no block matches and
        // nothing is said.
        block(0).type = Material.COAL_ORE
        server.breakBlock(block(0))
        assertEquals(emptyList<String>(), seen())
    }

    @Test
    fun `a block that another plug-in cancels stays`() {
        server.pluginManager.registerEvents(object : Listener {
            @EventHandler
            fun onBreak(event: BlockBreakEvent) {
                event.isCancelled = event.block.x == 2
            }
        }, server.pluginManager.getPlugin("MVPro")!!)
        line(4)
        hold()
        chainOn()
        server.breakBlock(block(0))
        // x 2 stays ore and x 3 beyond it still breaks; only the three blocks that really broke
        // wear the tool.
        assertEquals(listOf(true, true, false, true), air(0, 1, 2, 3))
        assertEquals(3, damage())
    }

    @Test
    fun `the chain is cut to the tool's durability and a used-up tool is removed`() {
        line(6)
        // Damage 1557 of 1561 allows four more breaks. x 0 to 3 go, x 4 stays, and the fourth
        // break uses the pickaxe up, emptying the hand.
        hold(1557)
        chainOn()
        server.breakBlock(block(0))
        assertEquals(listOf(true, true, true, true, false), air(0, 1, 2, 3, 4))
        assertTrue(durabilityReached in seen())
        assertEquals(Material.AIR, player.inventory.itemInMainHand.type)
        hold(1560)
        server.breakBlock(block(4))
        assertEquals(listOf(true, false), air(4, 5))
        assertTrue(durabilityReached in seen())
        // With consume-durability off, three blocks break but only the player's own break costs
        // durability.
        restartWith("consume-durability: false")
        line(3)
        hold()
        chainOn()
        server.breakBlock(block(0))
        assertEquals(listOf(true, true, true), air(0, 1, 2))
        assertEquals(1, damage())
    }

    @Test
    fun `a chain with containers waits for mvpro confirm and drops their contents`() {
        line(3, Material.CHEST)
        (block(1).state as Container).inventory.addItem(ItemStack(Material.DIRT, 7))
        chainOn()
        // The break is cancelled while the chain includes a container.
        assertFalse(server.breakBlock(block(0)))
        assertEquals(listOf("&e检测到可存储物品的方块，请输入 &f/mvpro confirm &e后重新挖掘"), seen())
        run("mvpro confirm")
        // Once confirmed, the break goes through and drops the three chests plus the seven dirt
        // from x 1.
        assertTrue(server.breakBlock(block(0)))
        assertEquals(listOf(true, true, true), air(0, 1, 2))
        assertEquals(7, count(server.world.droppedItems, Material.DIRT))
        assertEquals(3, count(server.world.droppedItems, Material.CHEST))
        line(2, Material.CHEST)
        // The confirmation was spent on that one chain, so the next container chain asks again.
        assertFalse(server.breakBlock(block(0)))
    }

    @Test
    fun `mvpro undo puts the chained blocks back and refunds the tool`() {
        line(5)
        hold()
        chainOn()
        server.breakBlock(block(0))
        // Undo pays for each block from the inventory, so the drops are picked up first.
        server.pickup()
        assertEquals(listOf("&a已撤销最近一次连锁采集"), run("mvpro undo"))
        // Only the four chained blocks return. One ore is left in the inventory, and four of the
        // five damage points are refunded.
        assertEquals(listOf(true, false, false, false, false), air(0, 1, 2, 3, 4))
        assertEquals(1, count(player.inventory.contents.asList(), Material.IRON_ORE))
        assertEquals(1, damage())
    }

    @Test
    fun `undo restores farthest first as far as the drops held pay, and answers why not`() {
        assertEquals(noRecord, run("mvpro undo"))
        line(5)
        chainOn()
        // The drops stay on the ground, so undo has nothing to pay with; the failed undo still
        // uses up the record.
        server.breakBlock(block(0))
        assertEquals(nothingRestored, run("mvpro undo"))
        assertEquals(noRecord, run("mvpro undo"))
        line(5)
        server.breakBlock(block(0))
        server.world.droppedItems.clear()
        // With only two ores held, the two blocks farthest from x 0, at x 4 and x 3, come back.
        player.inventory.addItem(ItemStack(Material.IRON_ORE, 2))
        run("mvpro undo")
        assertEquals(listOf(true, true, true, false, false), air(0, 1, 2, 3, 4))
        assertEquals(noRecord, run("mvpro undo"))
        line(5)
        server.breakBlock(block(0))
        server.pickup()
        // Stone now fills every spot, so nothing can be put back even though the drops are held.
        line(5, Material.STONE)
        assertEquals(nothingRestored, run("mvpro undo"))
    }

    @Test
    fun `undo and a confirmation expire after the undo duration`() {
        restartWith("undo-duration-seconds: 5")
        line(2)
        chainOn()
        server.breakBlock(block(0))
        run("mvpro confirm")
        // The text is yellow with five seconds left and red at three; it is green at fifteen in
        // the placeholder test.
        assertEquals("&e撤销倒计时：5", papi("undo_seconds_text"))
        Thread.sleep(2100)
        assertEquals("&c撤销倒计时：3", papi("undo_seconds_text"))
        Thread.sleep(3000)
        // After five seconds the record has expired and the countdown text is empty. The
        // confirmation from above no longer lets a container chain through either.
        assertEquals(listOf("&c撤销记录已过期"), run("mvpro undo"))
        assertEquals("", papi("undo_seconds_text"))
        line(2, Material.CHEST)
        assertFalse(server.breakBlock(block(0)))
    }

    @Test
    fun `mvpro self shows, sets, keeps across a restart and clears the own limit`() {
        assertEquals(listOf("&a未设置自设值，当前使用管理员上限: &e64"), run("mvpro self"))
        assertEquals(listOf("&a已设置连锁上限为 &e8"), run("mvpro self 8"))
        restartWith()
        // The own limit is kept in data.yml under the player's UUID. The new player after the
        // restart has the same UUID, because Player derives it from the name.
        assertTrue(File(dataFolder, "data.yml").readText().contains("${player.uniqueId}: 8"))
        assertEquals(listOf("&a当前自设连锁上限: &e8 &a(管理员上限: &e64&a)"), run("mvpro self"))
        assertEquals(listOf("&a已清除自设连锁上限，当前使用管理员上限: &e64"), run("mvpro self clear"))
        assertEquals("64", papi("self"))
    }

    @Test
    fun `mvpro self refuses what is not a number in range, and clear with nothing set says so`() {
        assertEquals(listOf("&c请输入有效数字，或使用 &e/mvpro self clear &c清除自设值"), run("mvpro self x"))
        assertEquals(listOf("&c数值必须在 &e2 &c到 &e64 &c之间"), run("mvpro self 65"))
        assertEquals(listOf("&a你没有设置自设连锁上限，当前使用管理员上限: &e64"), run("mvpro self clear"))
    }

    @Test
    fun `the limit is the highest valid max permission, and a self value within it applies`() {
        // Of 10, 8, 300, 1 and x, the limit becomes 10: 300 and 1 are out of range and x is not a
        // number.
        player.grantedPermissions += listOf("mvpro.max.10", "mvpro.max.8", "mvpro.max.300", "mvpro.max.1", "mvpro.max.x")
        assertEquals("10", papi("max"))
        run("mvpro self 3")
        line(6)
        chainOn()
        server.breakBlock(block(0))
        // A self value of 3 lets four blocks go, x 0 to 3.
        assertEquals(listOf(true, true, true, true, false), air(0, 1, 2, 3, 4))
        player.grantedPermissions.clear()
        player.grantedPermissions += "mvpro.max.2"
        // With the limit now 2, the self value 3 reads back as 2.
        assertEquals("2", papi("self"))
    }

    @Test
    fun `mvpro help and tab completion`() {
        val help = run("mvpro")
        assertEquals("&a/mvpro self <数字> &7- 设置自设连锁上限 (2~64)", help[1])
        assertEquals(help, run("mvpro foo"))
        // The first argument completes regardless of case; with mvpro.max.10 the suggested numbers
        // stop at 10.
        assertEquals(listOf("self", "toggle"), server.tabComplete(player, "mvpro "))
        assertEquals(listOf("toggle"), server.tabComplete(player, "mvpro T"))
        player.grantedPermissions += "mvpro.max.10"
        assertEquals(listOf("clear", "2", "5", "10"), server.tabComplete(player, "mvpro self "))
        assertEquals(emptyList<String>(), server.tabComplete(player, "mvpro toggle "))
    }

    @Test
    fun `mvpro from the console is for players only`() {
        server.dispatchCommand(server.console, "mvpro toggle")
        assertEquals(listOf("仅玩家可使用此命令"), server.console.messages.map(legacy::serialize))
    }

    @Test
    fun `placeholders show chain mode, limits and the undo countdown`() {
        val text = "%mvpro_chain% %mvpro_max% %mvpro_self% %mvpro_chain_text% %mvpro_undo_seconds% %mvpro_undo_seconds_text% %mvpro_nope%"
        // With no undo record, undo_seconds is 0 and its text is empty.
        assertEquals("false 64 64 &c未开启 0  %mvpro_nope%", PlaceholderAPI.setPlaceholders(player, text))
        run("mvpro self 5")
        line(2)
        chainOn()
        server.breakBlock(block(0))
        // After a chain the default countdown is 15 seconds, and self shows the set value 5.
        assertEquals("true 64 5 &a已开启 15 &a撤销倒计时：15 %mvpro_nope%", PlaceholderAPI.setPlaceholders(player, text))
    }

    @Test
    fun `a player who quits has chain mode off and no undo record or confirmation`() {
        line(2)
        chainOn()
        server.breakBlock(block(0))
        run("mvpro confirm")
        // Quitting turns chain mode off and drops the undo record and the pending confirmation.
        server.pluginManager.callEvent(PlayerQuitEvent(player))
        assertEquals("false", papi("chain"))
        assertEquals(noRecord, run("mvpro undo"))
        line(2, Material.CHEST)
        chainOn()
        assertFalse(server.breakBlock(block(0)))
    }
}
