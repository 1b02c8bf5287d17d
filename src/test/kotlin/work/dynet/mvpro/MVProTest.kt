package work.dynet.mvpro

import java.io.File

import me.clip.placeholderapi.PlaceholderAPI

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bukkit.Server
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MVProTest {
    @TempDir
    lateinit var folder: File
    private lateinit var server: Server
    private val player get() = server.player
    private val dataFolder get() = File(folder, "plugins/MVPro")

    @BeforeEach
    fun start() {
        server = Server(folder).apply { start() }
    }

    @AfterEach
    fun stop() = server.stop()

    private fun run(line: String): List<String> {
        server.dispatchCommand(player, line)
        return seen()
    }

    private fun seen() = player.messages.map(LegacyComponentSerializer.legacyAmpersand()::serialize).also { player.messages.clear() }

    private fun papi(name: String) = PlaceholderAPI.setPlaceholders(player, "%mvpro_$name%")

    @Test
    fun `enables from plugin yml and saves its files`() {
        assertTrue(File(dataFolder, "config.yml").readText().contains("max-chain: 64"))
        assertTrue(File(dataFolder, "data.yml").exists())
        assertTrue(server.pluginManager.getPlugin("MVPro") is Main)
        assertEquals("&e===== MVPro 连锁采集 =====", run("mvpro").first())
        assertEquals("64", papi("max"))
    }
}
