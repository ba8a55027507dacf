package app.types

/**
 * The kinds of data the SDK reads; the init response's scopes list those the developer enabled.
 */
enum class ResourceType {
    ACTIVITY,
    BODY,
    DAILY,
    SLEEP,
    NUTRITION,
    MENSTRUATION;

    companion object {
        // Scopes are comma separated names in any case, for example "activity,sleep". Unknown names
        // are skipped.
        fun parse(scopes: String): Set<ResourceType> =
            scopes.split(",").mapNotNull { scope -> entries.find { it.name.equals(scope.trim(), true) } }.toSet()
    }
}
