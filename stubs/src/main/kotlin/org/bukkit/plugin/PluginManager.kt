// Stand-in for the Paper API: the plug-in manager, with event dispatch, and plug-in descriptions.
package org.bukkit.plugin

import java.lang.reflect.Method

import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class PluginDescriptionFile(val name: String, val version: String, val authors: List<String>)

class PluginManager {
    private class Handler(val listener: Listener, val method: Method, val annotation: EventHandler)

    internal val plugins = LinkedHashMap<String, JavaPlugin>()
    private val handlers = ArrayList<Handler>()

    fun getPlugin(name: String): JavaPlugin? = plugins[name]

    /**
     * Ignores plugin; handlers never leave when it is disabled, unlike Paper.
     */
    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        for (method in listener.javaClass.methods) {
            handlers += Handler(listener, method, method.getAnnotation(EventHandler::class.java) ?: continue)
        }
        handlers.sortBy { it.annotation.priority }
    }

    /** Runs the handlers of the event's type by priority; ignoreCancelled ones skip a cancelled event. */
    fun callEvent(event: Event) {
        for (handler in handlers.toList()) {
            if (!handler.method.parameterTypes[0].isInstance(event)) continue
            if (handler.annotation.ignoreCancelled && (event as? Cancellable)?.isCancelled == true) continue
            handler.method.invoke(handler.listener, event)
        }
    }
}
