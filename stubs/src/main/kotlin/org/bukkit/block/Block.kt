// Stand-in for the Paper API: Block, BlockFace, BlockState and Container, stored in the stand-in World.
package org.bukkit.block

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.block.data.BlockData
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

private val containers = setOf(Material.CHEST, Material.BARREL)

data class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    private val key get() = listOf(x, y, z)

    var blockData: BlockData
        get() = world.blocks[key] ?: BlockData(Material.AIR)
        set(value) {
            if (value.material.isAir) world.blocks.remove(key) else world.blocks[key] = value
            if (value.material !in containers) world.inventories.remove(key)
        }

    var type: Material
        get() = blockData.material
        set(value) { blockData = BlockData(value) }

    val location: Location get() = Location(x.toDouble(), y.toDouble(), z.toDouble())

    val state: BlockState
        get() = if (type in containers) Container(world.inventories.getOrPut(key) { Inventory(27) }) else BlockState()

    fun getRelative(face: BlockFace): Block = world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ)

    // Ignores tool and player: every non-air block drops one of itself.
    fun getDrops(tool: ItemStack?, entity: Player?): Collection<ItemStack> =
        if (type.isAir) emptyList() else listOf(ItemStack(type))
}

enum class BlockFace(val modX: Int, val modY: Int, val modZ: Int) {
    UP(0, 1, 0), DOWN(0, -1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), EAST(1, 0, 0), WEST(-1, 0, 0)
}

open class BlockState {
    /**
     * Does nothing and answers true, unlike Paper, which writes the state back to the block.
     */
    fun update(force: Boolean, applyPhysics: Boolean): Boolean = true
}

/** A container block's state; its inventory is the live one kept by the world. */
class Container(val inventory: Inventory) : BlockState()
