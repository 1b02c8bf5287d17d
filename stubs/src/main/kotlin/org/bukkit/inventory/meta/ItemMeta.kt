// Stand-in for the Paper API: item meta, with the damage of a tool.
package org.bukkit.inventory.meta

open class ItemMeta

class Damageable(var damage: Int) : ItemMeta()
