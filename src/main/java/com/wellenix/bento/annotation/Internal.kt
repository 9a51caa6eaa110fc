package com.wellenix.bento.annotation

/**
 * Marks a declaration that is public only for the library's own modules; callers should not use it.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.CONSTRUCTOR
)
/**
 * Kept in compiled classes for tools, not visible at runtime.
 */
annotation class Internal
