// Stand-in for the Paper API: item stacks and inventories.
package org.bukkit.inventory

import org.bukkit.Material
import org.bukkit.inventory.meta.Damageable
import org.bukkit.inventory.meta.ItemMeta

enum class EquipmentSlot { HAND, OFF_HAND }

data class ItemStack(val type: Material, var amount: Int = 1, private var damage: Int = 0) : Cloneable {
    /** A copy of the item's meta; set it back to apply a change. */
    var itemMeta: ItemMeta
        get() = Damageable(damage)
        set(value) { damage = (value as Damageable).damage }

    public override fun clone(): ItemStack = copy()

    fun asOne(): ItemStack = copy(amount = 1)

    fun isSimilar(other: ItemStack?): Boolean = other != null && type == other.type && damage == other.damage
}

open class Inventory(size: Int) {
    private val slots = arrayOfNulls<ItemStack>(size)

    /** The live stacks; a stack whose amount has fallen to zero is gone. */
    val contents: Array<ItemStack?>
        get() = slots.apply { indices.forEach { if ((this[it]?.amount ?: 1) <= 0) this[it] = null } }

    fun clear() = slots.fill(null)

    /** Fills similar stacks first, then empty slots, up to a stack size of 64 (1 for tools). */
    fun addItem(item: ItemStack) {
        val max = if (item.type.maxDurability > 0) 1 else 64
        var left = item.amount
        for (similar in listOf(true, false)) for (i in contents.indices) {
            val slot = slots[i]
            if (similar && slot != null && slot.isSimilar(item)) {
                val added = minOf(left, max - slot.amount)
                slot.amount += added
                left -= added
            } else if (!similar && slot == null) {
                slots[i] = item.copy(amount = minOf(left, max))
                left -= slots[i]!!.amount
            }
            if (left <= 0) return
        }
    }
}

class PlayerInventory : Inventory(36) {
    val itemInMainHand: ItemStack get() = contents[0] ?: ItemStack(Material.AIR)

    fun setItemInMainHand(item: ItemStack?) {
        contents[0] = item
    }
}
