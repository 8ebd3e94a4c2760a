/*
 * Holds an integer result code with a text description, compared by value.
 */
package cn.drarito.video.shorts.model

data class CreateResult(val code: Int, val desc: String)
