/*
 * Declares a view model subclass with no body; it adds nothing to BaseModel.
 */
package cn.drarito.mobile.tv.viewmodel

import cn.drarito.mobile.tv.viewmodel.base.BaseModel

class ShortsPlayerViewModel : BaseModel()
