/*
 * Wraps a private list of URL strings that supports only appending, indexed reads and size.
 */
package com.brarelix.instadp.stories.data

class Carousel {

    private val array = ArrayList<String>()

    fun add(url: String): Boolean = array.add(url)

    fun get(index: Int): String = array[index]

    val size: Int
        get() = array.size

    override fun toString(): String = array.toString()
}
