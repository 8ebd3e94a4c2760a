/*
 * Holds the process-wide login flag and user id, read and written directly.
 */
package cn.drarito.mobile.tv.manager

object LoginManager {
    var isLogin: Boolean = false
    var uid:Long=0
}
