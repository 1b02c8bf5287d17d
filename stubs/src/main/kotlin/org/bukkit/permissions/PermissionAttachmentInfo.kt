// Stand-in for the Paper API: a permission node that a player holds.
package org.bukkit.permissions

class PermissionAttachmentInfo(val permission: String)
