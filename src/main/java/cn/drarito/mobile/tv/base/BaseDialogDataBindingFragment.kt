/*
 * DialogFragment base that creates its binding and ViewModel in onCreateView and runs initData
 * from onViewCreated, like the plain fragment base. It differs in two ways. The dialog window is
 * made non-focusable. ViewModel creation is wrapped in a catch that only prints the stack trace,
 * so on failure mViewModel stays uninitialised and any read of it throws.
 */
package cn.drarito.mobile.tv.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class BaseDialogDataBindingFragment<DB : ViewDataBinding, VM : BaseModel> :
    DialogFragment() {
    lateinit var mBinding: DB
    lateinit var mViewModel: VM

    abstract fun initDataBinding(): DB
    abstract fun initData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        mBinding = initDataBinding()
        initViewModel()
        return mBinding.root
    }

    override fun onDetach() {
        super.onDetach()
        mBinding.unbind()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // FLAG_NOT_FOCUSABLE stops the dialog window from taking input focus. The ?. calls skip
        // this when there is no dialog or window.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        initData()
    }

    private fun initViewModel() {
        try {
            val type: Type? = javaClass.genericSuperclass
            val pt = type as ParameterizedType
            // There is no factory hook here, so the ViewModel always comes from the default
            // provider scoped to this fragment.
            val modelClass = pt.actualTypeArguments[1] as Class<VM>
            mViewModel = ViewModelProvider(this@BaseDialogDataBindingFragment).get(modelClass)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
