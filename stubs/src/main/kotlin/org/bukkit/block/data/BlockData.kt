// Stand-in for the Paper API: BlockData, the material of a block.
package org.bukkit.block.data

import org.bukkit.Material

data class BlockData(val material: Material) : Cloneable {
    public override fun clone(): BlockData = copy()
}
