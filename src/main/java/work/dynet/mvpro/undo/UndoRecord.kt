/*
 * Broken blocks plus the tool wear and experience to reverse on undo.
 */
package work.dynet.mvpro.undo

import org.bukkit.Material

data class UndoRecord(
    val createdAt: Long,
    val blocks: List<UndoBlock>,
    val toolType: Material,
    val durabilitySpent: Int,
    val experienceToRemove: Int
)
