/*
 * Pairs a username with a password as one credential value.
 */
package cn.drarito.mobile.tv.web

data class WUser (
        val username: String,
        val password: String
)
