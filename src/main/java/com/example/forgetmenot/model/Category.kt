/*
 * Category model whose id defaults to the creation time in milliseconds.
 */
package com.example.forgetmenot.model

data class Category(
    val id: Long = System.currentTimeMillis(),
    val name: String
)
