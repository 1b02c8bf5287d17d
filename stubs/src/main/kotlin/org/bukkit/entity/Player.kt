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
    var totalExperience = 0
    val inventory = PlayerInventory()

    /** Permission nodes granted to the player. */
    val grantedPermissions = HashSet<String>()

    val effectivePermissions: Set<PermissionAttachmentInfo>
        get() = grantedPermissions.map { PermissionAttachmentInfo(it) }.toSet()

    fun hasPermission(name: String): Boolean = name in grantedPermissions
}
