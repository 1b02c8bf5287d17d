// Stand-in for the Paper API: block events.
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

enum class Action { LEFT_CLICK_AIR, RIGHT_CLICK_AIR }

class BlockBreakEvent(val block: Block, val player: Player) : Event(), Cancellable {
    override var isCancelled = false
}
