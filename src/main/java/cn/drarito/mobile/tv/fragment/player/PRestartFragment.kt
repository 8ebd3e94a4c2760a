/*
 * Fills a dialog layout with the is_use_3g prompt. Its OK and cancel buttons both route to this
 * fragment's click handler.
 */
package cn.drarito.mobile.tv.fragment.player

import android.view.View

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragDialogBinding
import cn.drarito.mobile.tv.viewmodel.base.BaseModel

class PRestartFragment : BaseDataBindingFragment<FragDialogBinding, BaseModel>(),
    View.OnClickListener {

    override fun initDataBinding(): FragDialogBinding  = FragDialogBinding.inflate(layoutInflater)

    override fun initData() {
        mBinding.dialogLayout.contentTxt.text = getString(R.string.is_use_3g)
        mBinding.dialogLayout.btnOk.setOnClickListener(this)
        mBinding.dialogLayout.btnCancle.setOnClickListener(this)
    }

    override fun onClick(v: View) {
    }
}
