// Stand-in for the Paper API: the player, as the stand-in server keeps it.
package org.bukkit.entity

import java.util.UUID

import org.bukkit.GameMode
import org.bukkit.command.CommandSender
import org.bukkit.inventory.PlayerInventory
import org.bukkit.permissions.PermissionAttachmentInfo

class Player(name: String) : CommandSender(name) {
    val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    var gameMode = GameMode.SURVIVAL
    var isSneaking = false
    val inventory = PlayerInventory()

    /** Permission nodes granted to the player. */
    val grantedPermissions = HashSet<String>()

    val effectivePermissions: Set<PermissionAttachmentInfo>
        get() = grantedPermissions.map { PermissionAttachmentInfo(it) }.toSet()

    /**
     * Only granted nodes count; Paper also honours defaults and op.
     */
    fun hasPermission(name: String): Boolean = name in grantedPermissions

    /** Experience points held; the game shows them as levels and the bar. */
    var experience = 0
        private set

    fun giveExp(amount: Int) {
        experience = (experience + amount).coerceAtLeast(0)
    }
}
