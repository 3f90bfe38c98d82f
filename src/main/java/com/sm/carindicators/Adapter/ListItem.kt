/*
 * One grid entry: its drawables, two texts, title color and category.
 */
package com.sm.carindicators.Adapter

data class ListItem(
    val imageId: Int,
    val zamok: Int,
    val title: String,
    val title2: String,
    var color: Int,
    var cat: Int
)
