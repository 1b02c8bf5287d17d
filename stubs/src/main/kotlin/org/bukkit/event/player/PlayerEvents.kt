// Stand-in for the Paper API: player events.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.inventory.EquipmentSlot

class PlayerInteractEvent(val player: Player, val action: Action, val hand: EquipmentSlot?) : Event()

class PlayerQuitEvent(val player: Player) : Event()
