/*
 * One broken block's position, prior data and drops, plus the distance used to order its restore.
 */
package work.dynet.mvpro.undo

import java.util.UUID

import org.bukkit.block.data.BlockData
import org.bukkit.inventory.ItemStack

data class UndoBlock(
    val worldId: UUID,
    val x: Int,
    val y: Int,
    val z: Int,
    val blockData: BlockData,
    val drops: List<ItemStack>,
    val distanceSquared: Double
)
