/*
 * Keeps at most one undo record and one container-confirmation deadline per player UUID, both in
 * memory. A new record replaces the old one, and undo removes the record before checking its age,
 * so every undo attempt uses it up. Undo takes each block's drops back out of the inventory before
 * putting the block back. Experience and tool durability are reversed only if at least one block
 * was restored. getRemainingSeconds also deletes expired records.
 */
package work.dynet.mvpro.undo

import java.util.HashMap
import java.util.UUID

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.block.Container
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable

import work.dynet.mvpro.Main

class UndoManager(private val plugin: Main) {
    enum class UndoResult { RESTORED, NO_RECORD, EXPIRED, NOTHING_RESTORED }

    private val records = HashMap<UUID, UndoRecord>()
    private val containerConfirmations = HashMap<UUID, Long>()

    fun record(player: Player, record: UndoRecord) {
        records[player.uniqueId] = record
    }

    fun confirmContainer(player: Player) {
        // The confirmation lasts as long as the undo window, and a newer call overwrites the
        // deadline.
        containerConfirmations[player.uniqueId] = System.currentTimeMillis() + plugin.undoDurationMillis
    }

    fun consumeContainerConfirmation(player: Player): Boolean {
        // Single use: the entry is removed even when it has expired, so a second call returns
        // false.
        val expiresAt = containerConfirmations.remove(player.uniqueId) ?: return false
        return expiresAt >= System.currentTimeMillis()
    }

    fun clear(player: Player) {
        records.remove(player.uniqueId)
        containerConfirmations.remove(player.uniqueId)
    }

    fun getRemainingSeconds(player: Player): Long {
        val record = records[player.uniqueId] ?: return 0L
        val remaining = plugin.undoDurationMillis - (System.currentTimeMillis() - record.createdAt)
        if (remaining <= 0L) {
            records.remove(player.uniqueId)
            return 0L
        }
        // Rounds up to whole seconds: 1 ms left gives 1, and 1001 ms gives 2, so the count shows 0
        // only after expiry.
        return (remaining + 999L) / 1000L
    }

    fun undo(player: Player): UndoResult {
        val record = records.remove(player.uniqueId) ?: return UndoResult.NO_RECORD
        if (System.currentTimeMillis() - record.createdAt > plugin.undoDurationMillis) return UndoResult.EXPIRED

        var restored = 0
        var durabilityRefund = 0
        // Restore the farthest blocks first
        for (entry in record.blocks.sortedByDescending { it.distanceSquared }) {
            val world = Bukkit.getWorld(entry.worldId) ?: continue
            // Positions in unloaded chunks and positions that are no longer air are skipped, and
            // their drops stay with the player.
            if (!world.isChunkLoaded(entry.x shr 4, entry.z shr 4)) continue
            val block = world.getBlockAt(entry.x, entry.y, entry.z)
            if (!block.type.isAir) continue
            // If the inventory lacks this block's drops, nothing is taken and the block stays
            // broken.
            if (!removeDrops(player, entry.drops)) continue
            block.blockData = entry.blockData.clone()
            (block.state as? Container)?.let { container ->
                container.inventory.clear()
                // The restored container starts empty. update(true, false) forces the new state
                // without applying physics.
                container.update(true, false)
            }
            restored++
            durabilityRefund++
        }

        if (restored == 0) return UndoResult.NOTHING_RESTORED
        removeExperience(player, record.experienceToRemove)
        // One durability point is refunded per restored block, capped at what was spent: 5
        // restored with 3 spent refunds 3.
        refundDurability(player, record.toolType, durabilityRefund.coerceAtMost(record.durabilitySpent))
        return UndoResult.RESTORED
    }

    private fun removeDrops(player: Player, drops: List<ItemStack>): Boolean {
        if (drops.isEmpty()) return true

        // Drops are grouped by their single-item form so that matching stacks add up: stacks of 32
        // and 16 of one item need 48.
        val required = drops.groupBy { it.asOne() }.mapValues { (_, items) -> items.sumOf { it.amount } }
        // The first pass only checks totals, so nothing is taken unless every grouped item is
        // fully available.
        for ((sample, amount) in required) {
            val available = player.inventory.contents
                .filterNotNull()
                .filter { it.isSimilar(sample) }
                .sumOf { it.amount }
            if (available < amount) return false
        }

        for ((sample, amount) in required) {
            var remaining = amount
            for (item in player.inventory.contents.filterNotNull()) {
                if (!item.isSimilar(sample)) continue
                val removed = minOf(item.amount, remaining)
                item.amount -= removed
                remaining -= removed
                if (remaining == 0) break
            }
        }
        return true
    }

    private fun refundDurability(player: Player, toolType: Material, amount: Int) {
        if (amount <= 0) return
        val tool = player.inventory.itemInMainHand
        // Durability is refunded only if the main-hand item still has the recorded material.
        // Damage never goes below 0.
        if (tool.type != toolType) return
        val meta = tool.itemMeta as? Damageable ?: return
        meta.damage = (meta.damage - amount).coerceAtLeast(0)
        tool.itemMeta = meta
    }

    private fun removeExperience(player: Player, amount: Int) {
        if (amount <= 0) return
        // A negative amount passed to giveExp takes experience away.
        player.giveExp(-amount)
    }
}
