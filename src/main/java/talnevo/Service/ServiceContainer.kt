/*
 * Process-wide name-to-service registry: setting a name that is already used replaces its entry,
 * and unknown names read as null.
 */
package talnevo.Service

object ServiceContainer {
    private val services = HashMap<String, Any>()

    operator fun set(name: String, service: Any) {
        services[name] = service
    }

    operator fun get(name: String): Any? {
        return services[name]
    }
}
