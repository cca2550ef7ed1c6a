/*
 * One home tile: color and icon resources, a changeable label and a route path.
 */
package com.norrovik.printService.model.entity

data class HomeItem(
    val color: Int,
    var content: String,
    val icon: Int,
    val url: String
)
