/*
 * Open, mutable base for web video records, holding the content fields its subclasses share; every
 * field defaults to null or zero.
 */
package cn.drarito.mobile.tv.web

open class WBaseVideoInfo (
    var CategoryId: String? = null,
    var ContentID: String? = null,
    var ContentType: Int = 0,
    var Desc: String? = null,
    var IsEncryption: Int = 0,
    var IsFingerprint: Int = 0,
    var IsFree: Int = 0,
    var IsParentalControl: Int = 0,
    var Name: String? = null,
    var Profiles: String? = null
)
