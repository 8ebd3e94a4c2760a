/*
 * Mouse page that only inflates its layout; initData sets up nothing, so the page has no input
 * handling of its own.
 */
package cn.drarito.mobile.tv.fragment

import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentMouseBinding
import cn.drarito.mobile.tv.viewmodel.base.BaseModel

class MouseFragment : BaseDataBindingFragment<FragmentMouseBinding,BaseModel>() {
    override fun initData() { }

    override fun initDataBinding(): FragmentMouseBinding {
        return FragmentMouseBinding.inflate(layoutInflater)
    }
}
