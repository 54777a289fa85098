/*
 * Returns the first type argument of an object's parameterized direct superclass as a Class.
 */
package com.torbedex.app.common.utils

import java.lang.reflect.ParameterizedType

object CommonUtil {
    fun <T : Any, V> resolveTypeArgumentClass(t: T): Class<V> {
        // This cast fails if the direct superclass is not generic.
        val fixedParam = t.javaClass.genericSuperclass as ParameterizedType
        val actualTypeArgument = fixedParam.actualTypeArguments[0]
        @Suppress("UNCHECKED_CAST")
        return actualTypeArgument as Class<V>
    }
}
