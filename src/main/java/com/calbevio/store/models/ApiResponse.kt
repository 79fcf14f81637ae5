/*
 * Wraps a nullable, untyped results list that defaults to null when absent.
 */
package com.calbevio.store.models

data class ApiResponse(
    val results: List<Any>? = null
)
