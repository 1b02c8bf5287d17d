/*
 * Lets a sneaking survival player toggle chain breaking by right-clicking air, then extends each
 * block they break to face-connected blocks of the same type. A break event walks the connected
 * group up to the player's limit and asks for a confirmation when containers are involved. It
 * trims the list to the tool's remaining durability and fires a separate break event for each
 * extra block, so other listeners may veto it. Drops are pooled and spawned at the starting block,
 * the tool is damaged once for the whole batch, and the removed blocks are recorded with the
 * plugin's undo manager. The set of in-progress player ids keeps those nested events from chaining
 * again.
 */
package work.dynet.mvpro.listeners

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import org.bukkit.Bukkit
import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.block.Container
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable
import work.dynet.mvpro.Main
import work.dynet.mvpro.undo.UndoBlock
import work.dynet.mvpro.undo.UndoRecord
import java.util.UUID

class ChainListener(private val plugin: Main) : Listener {

    /**
     * Holds ids of players whose chain is being processed; onChainBreak adds and removes the id
     * around its loop so the break events it fires itself are ignored.
     */
    private val chaining = HashSet<UUID>()

    /**
     * Only the six face directions, so blocks touching only by an edge or corner are never
     * reached.
     */
    private val faces = arrayOf(
        BlockFace.UP,
        BlockFace.DOWN,
        BlockFace.NORTH,
        BlockFace.SOUTH,
        BlockFace.EAST,
        BlockFace.WEST,
    )

    @EventHandler
    fun onToggle(event: PlayerInteractEvent) {
        // Interact events fire once per hand; accepting only the main hand keeps one click from
        // toggling twice.
        if (event.hand != EquipmentSlot.HAND) return
        if (event.action != Action.RIGHT_CLICK_AIR) return

        val player = event.player
        if (!player.isSneaking) return
        if (player.gameMode != GameMode.SURVIVAL) {
            player.sendMessage(plugin.message("survival-only"))
            return
        }
        if (plugin.requirePermission && !player.hasPermission("mvpro.use")) {
            player.sendMessage(plugin.message("no-permission"))
            return
        }

        if (plugin.isChainEnabled(player)) {
            plugin.disable(player)
            player.sendMessage(plugin.message("toggle-off"))
        } else {
            plugin.enable(player)
            player.sendMessage(plugin.message("toggle-on"))
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onChainBreak(event: BlockBreakEvent) {
        val player = event.player
        // Break events fired from the loop below arrive here and stop, which prevents recursive
        // chaining.
        if (player.uniqueId in chaining) return
        if (!plugin.isChainEnabled(player)) return
        if (player.gameMode != GameMode.SURVIVAL) return
        if (!player.isSneaking) return

        val startBlock = event.block
        val targetType = startBlock.type
        if (targetType == Material.AIR) return

        val maxChain = plugin.getEffectiveMaxChain(player)
        val tool = player.inventory.itemInMainHand
        val plannedBlocks = findConnectedBlocks(startBlock, targetType, maxChain)
        if (plannedBlocks.isEmpty()) return

        // The starting block is checked as well, so breaking one chest beside matching chests also
        // requires confirmation.
        val containsContainer = startBlock.state is Container || plannedBlocks.any { it.state is Container }
        if (containsContainer && !plugin.undoManager.consumeContainerConfirmation(player)) {
            event.isCancelled = true
            player.sendMessage(plugin.message("container-confirm-required"))
            return
        }

        // Example: a tool with max durability 250 and damage 10 allows 239 blocks. Breaking all of
        // them brings damage to 249, one short of the point where damageTool removes the item.
        // Items without Damageable meta report Int.MAX_VALUE and are not limited.
        val allowedBlocks = if (plugin.consumeDurability && isTool(tool)) {
            val remainingDurability = getRemainingDurability(tool)
            if (remainingDurability <= 0) {
                player.sendMessage(plugin.message("durability-reached"))
                return
            }

            if (plannedBlocks.size > remainingDurability) {
                player.sendMessage(plugin.message("durability-reached"))
            }
            plannedBlocks.take(remainingDurability)
        } else {
            plannedBlocks
        }

        val undoBlocks = ArrayList<UndoBlock>(allowedBlocks.size)
        val collectedDrops = ArrayList<ItemStack>()
        val dropLocation = startBlock.location.add(0.5, 0.5, 0.5)
        var broken = 0

        chaining.add(player.uniqueId)
        try {
        for (block in allowedBlocks) {
            // The type is checked before and after firing the event because earlier iterations or
            // other listeners may have changed the block.
            if (block.type != targetType) continue

            val breakEvent = BlockBreakEvent(block, player)
            Bukkit.getPluginManager().callEvent(breakEvent)
            if (breakEvent.isCancelled) continue
            if (block.type != targetType) continue

            val state = block.state
            // Drops and container contents are cloned before the inventory is cleared and the
            // block removed, since those steps change what the block reports.
            val blockDrops = block.getDrops(tool, player).map { it.clone() }
            val containerDrops = if (state is Container) {
                state.inventory.contents.filterNotNull().map { it.clone() }
            } else {
                emptyList()
            }

            undoBlocks.add(
                UndoBlock(
                    worldId = block.world.uid,
                    x = block.x,
                    y = block.y,
                    z = block.z,
                    blockData = block.blockData.clone(),
                    drops = blockDrops,
                    distanceSquared = block.location.distanceSquared(startBlock.location)
                )
            )

            if (state is Container) {
                state.inventory.clear()
            }
            collectedDrops += blockDrops
            collectedDrops += containerDrops
            // Setting the type directly removes the block without a vanilla drop; the items
            // gathered above are its only drops. The starting block is not in the list and is
            // broken by the original event.
            block.type = Material.AIR
            broken++
        }
        } finally {
            // Runs even if a nested listener throws, so the player does not stay marked as
            // chaining.
            chaining.remove(player.uniqueId)
        }

        // All pooled drops spawn at the centre of the starting block rather than where each block
        // stood.
        for (drop in collectedDrops) {
            startBlock.world.dropItemNaturally(dropLocation, drop)
        }

        // Uses the count actually broken, not the planned count, so vetoed or changed blocks cost
        // no durability.
        if (plugin.consumeDurability && isTool(tool) && broken > 0) {
            damageTool(tool, player, broken)
        }

        if (undoBlocks.isNotEmpty()) {
            plugin.undoManager.record(
                player,
                UndoRecord(
                    createdAt = System.currentTimeMillis(),
                    blocks = undoBlocks,
                    toolType = tool.type,
                    durabilitySpent = if (plugin.consumeDurability) broken else 0,
                    experienceToRemove = 0
                )
            )
            player.sendMessage(
                plugin.message("undo-available").append(
                    Component.text(" [\u70b9\u51fb\u64a4\u9500]").clickEvent(
                        ClickEvent.runCommand("/mvpro undo")
                    ).hoverEvent(HoverEvent.showText(Component.text("\u70b9\u51fb\u64a4\u9500\u6700\u8fd1\u4e00\u6b21\u8fde\u9501\u91c7\u96c6")))
                )
            )
        }
    }

    // Breadth-first search over face-adjacent blocks of the same type, excluding the start block.
    private fun findConnectedBlocks(startBlock: Block, targetType: Material, maxChain: Int): List<Block> {
        val result = ArrayList<Block>(maxChain)
        val visited = HashSet<Long>(maxChain * 2)
        val queue = ArrayDeque<Block>()
        val world = startBlock.world
        visited += blockKey(startBlock.x, startBlock.y, startBlock.z)
        queue += startBlock

        while (queue.isNotEmpty() && result.size < maxChain) {
            val current = queue.removeFirst()
            // The starting block is queued only to seed its neighbours and is never returned,
            // since the triggering event already breaks it.
            if (current != startBlock) {
                result += current
                if (result.size >= maxChain) break
            }

            for (face in faces) {
                // Counting queued blocks together with results stops enqueueing once enough
                // candidates exist. Example: with maxChain 3 and four matching neighbours around
                // the start, three are queued and the fourth is skipped. The loop then returns
                // those three.
                if (queue.size + result.size >= maxChain) break
                val neighbor = current.getRelative(face)
                if (!isValidNeighbor(world, neighbor, targetType)) continue
                val key = blockKey(neighbor.x, neighbor.y, neighbor.z)
                if (visited.add(key)) {
                    queue += neighbor
                }
            }
        }

        return result
    }

    private fun isValidNeighbor(world: World, block: Block, targetType: Material): Boolean {
        // The world comparison keeps every result in the starting block's world.
        return block.world == world && block.type == targetType
    }

    // Packs coordinates into one long: 26 bits of x, 26 bits of z, 12 bits of y.
    private fun blockKey(x: Int, y: Int, z: Int): Long {
        // Masking keeps the low two's-complement bits, so negative coordinates still yield
        // distinct keys; x=1, y=64, z=2 gives (1 shl 38) or (2 shl 12) or 64.
        val nx = (x.toLong() and 0x3FFFFFF) shl 38
        val nz = (z.toLong() and 0x3FFFFFF) shl 12
        return nx or nz or (y.toLong() and 0xFFF)
    }

    private fun isTool(tool: ItemStack): Boolean {
        return tool.type != Material.AIR && tool.type.maxDurability > 0
    }

    private fun getRemainingDurability(tool: ItemStack): Int {
        val meta = tool.itemMeta as? Damageable ?: return Int.MAX_VALUE
        // The minus one leaves at least one point of durability after a full chain.
        return tool.type.maxDurability - meta.damage - 1
    }

    private fun damageTool(tool: ItemStack, player: Player, amount: Int) {
        val meta = tool.itemMeta as? Damageable ?: return
        val newDamage = meta.damage + amount
        // When the summed damage reaches max durability, the main-hand item is cleared instead of
        // storing the new damage.
        if (newDamage >= tool.type.maxDurability) {
            player.inventory.setItemInMainHand(null)
            return
        }
        meta.damage = newDamage
        tool.itemMeta = meta
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // Turns chaining off and clears the undo history for the leaving player.
        plugin.disable(event.player)
        plugin.undoManager.clear(event.player)
    }
}
