package com.wellenix.bento.annotation

/**
 * Marks an API that is public but may still change between releases.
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
 * BINARY retention keeps the mark in class files but not for reflection at runtime.
 */
annotation class Beta
