// Stand-in for the Paper API: a configuration section over nested maps, with dotted paths.
package org.bukkit.configuration

@Suppress("UNCHECKED_CAST")
open class ConfigurationSection(internal val map: MutableMap<String, Any?>) {

    private fun parent(path: String, create: Boolean): Pair<MutableMap<String, Any?>, String>? {
        var current = map
        val parts = path.split('.')
        for (part in parts.dropLast(1)) {
            current = current[part] as? MutableMap<String, Any?>
                ?: if (create) LinkedHashMap<String, Any?>().also { current[part] = it } else return null
        }
        return current to parts.last()
    }

    fun get(path: String): Any? = parent(path, false)?.let { (section, key) -> section[key] }

    /** Sets the value at [path]; null removes it. */
    operator fun set(path: String, value: Any?) {
        val (section, key) = parent(path, value != null) ?: return
        if (value == null) section.remove(key) else section[key] = value
    }

    fun getConfigurationSection(path: String): ConfigurationSection? =
        (get(path) as? MutableMap<String, Any?>)?.let { ConfigurationSection(it) }

    /**
     * Ignores deep and lists only this section's own keys, unlike Bukkit, which with deep true
     * also lists nested paths.
     */
    fun getKeys(deep: Boolean): Set<String> = map.keys

    fun getInt(path: String, def: Int): Int = (get(path) as? Number)?.toInt() ?: def

    fun getLong(path: String, def: Long): Long = (get(path) as? Number)?.toLong() ?: def

    fun getBoolean(path: String, def: Boolean): Boolean = get(path) as? Boolean ?: def

    fun getString(path: String, def: String?): String? = get(path)?.toString() ?: def
}
