/*
 * Finds a method by name and parameter types through reflection, searching up the superclass
 * chain, and invokes it on an object or a class. Both invoke functions share getMethod, make the
 * found method accessible, cast the result to the caller's T and turn every failure into null
 * instead of throwing.
 */
package com.torbedex.app.utils

import java.lang.reflect.Method

object ReflectHelper {

    @JvmStatic
    private fun getMethod(clazz: Class<*>, name: String, paramTypes: Array<Class<*>>): Method? {
        try {
            return clazz.getDeclaredMethod(name, *paramTypes)
        } catch (e: NoSuchMethodException) {
            val superClass = clazz.superclass
            if (superClass != null) {
                //递归查询父类
                return getMethod(superClass, name, paramTypes)
            }
        }
        return null
    }

    /**
     * @param name example setTitle
     * @param paramTypes example Int::class.java,String::class.java
     * @param paramValue example 10,'love'
     */
    @JvmStatic
    fun <T> invokeMethod(obj: Any, name: String, paramTypes: Array<Class<*>>, paramValue: Array<Any>): T? {
        try {
            // A count mismatch between types and values returns null before any lookup.
            if (paramTypes.size != paramValue.size) {
                return null
            }
            val method = getMethod(obj.javaClass, name, paramTypes)
            method?.let {
                it.isAccessible = true
                // The cast to T is unchecked, so a wrong T fails only where the caller uses the
                // value. Exceptions from lookup, access or the invoked method are swallowed, and a
                // void method also yields null.
                return it.invoke(obj, *paramValue) as T?
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * @param name example getProvider
     */
    @JvmStatic
    fun <T> invokeStaticMethod(clazz: Class<*> ,name: String): T? {
        // Shorthand for a static method that takes no arguments.
        return invokeStaticMethod(clazz, name, emptyArray(), emptyArray())
    }

    /**
     * @param name example getProvider
     */
    @JvmStatic
    fun <T> invokeStaticMethod(clazz: Class<*>, name: String, paramTypes: Array<Class<*>>, paramValue: Array<Any>): T? {
        try {
            if (paramTypes.size != paramValue.size) {
                return null
            }
            val method = getMethod(clazz, name, paramTypes)
            method?.let {
                it.isAccessible = true
                // Method.invoke ignores the receiver for static methods. If name resolves to an
                // instance method, passing the Class throws, and the catch turns that into null.
                return it.invoke(clazz, *paramValue) as T?
            }
        } catch (e: Exception) {
        }
        return null
    }
}
