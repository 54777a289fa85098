/*
 * Creates one instance lazily from creator using double-checked locking: the volatile field is
 * read without a lock, and only a miss takes the lock and checks again. The argument is used only
 * by the first creation; later arguments are ignored.
 */
package com.torbedex.app.helper

abstract class SingletonHolder<T, in A>(creator: (A) -> T) {
    private var creator: (A) -> T = creator
    @Volatile
    protected var INSTANCE: T? = null

    fun getInstance(arg: A): T {
        val checkInstance = INSTANCE
        if (checkInstance != null) {
            return checkInstance
        }
        return synchronized(this) {
            val checkInstanceAgain = INSTANCE
            if (checkInstanceAgain != null) {
                checkInstanceAgain
            } else {
                val created = creator.invoke(arg)
                INSTANCE = created
                created
            }
        }
    }
}
