/*
 * Calls a named public method on obj through reflection, picking the overload from the arguments'
 * runtime classes.
 */
package speed.raptor.util

/**
 * 通过反射调用对象的公开方法，参数类型取自实参的运行时类型。
 */
class MethodInvoker(private val obj: Any,private val methodName: String) {

    fun call(vararg args: Any?): Any? {
        // getMethod needs exact parameter types, so a null argument is looked up as Object.
        val paramTypes = args.map { it?.javaClass ?: Any::class.java }
        val method = obj.javaClass.getMethod(methodName, *paramTypes.toTypedArray())
        method.isAccessible = true
        return method.invoke(obj, *args)
    }
    inline fun <reified T> calls(vararg args: Any?): T = call(*args) as T
}
