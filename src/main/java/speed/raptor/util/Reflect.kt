package speed.raptor.util

internal inline fun <reified T> Any.field(name: String): T {
    // getField only sees public fields, including inherited ones; a missing name throws
    // NoSuchFieldException.
    return javaClass.getField(name).apply {
        isAccessible = true
    }.get(this) as T
}

internal fun Any.setField(name: String, value: Any?): Any {
    javaClass.getField(name).apply {
        isAccessible = true
    }.set(this, value)
    // Returns the receiver so calls can be chained.
    return this
}

/**
 * Looks up a method of this object by name, to be invoked through the returned [MethodInvoker].
 */
internal fun Any.method(name: String): MethodInvoker {
    return MethodInvoker(this, name)
}
