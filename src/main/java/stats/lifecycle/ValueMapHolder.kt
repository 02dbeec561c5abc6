package stats.lifecycle

/*
    Returns value from map (valueMap)
    */
abstract class ValueMapHolder(private val valueMap: LinkedHashMap<Any, Any>) {
    /**
     * Returns null when name is absent; lookup uses the key's equals and hashCode.
     */
    fun fromString(name: Any): Any? {
        return valueMap[name]
    }
}
