/*
 * Fragment version of the data-binding base. onCreateView creates the binding and the ViewModel
 * and returns the binding's root. onViewCreated then calls initData, so subclass setup runs only
 * after both fields are set. The ViewModel type is the second type argument of the direct
 * superclass, and ViewModelProvider(this) scopes that ViewModel to this fragment.
 */
package cn.drarito.mobile.tv.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import java.lang.reflect.ParameterizedType

abstract class BaseDataBindingFragment<DB : ViewDataBinding, VM : BaseModel> : Fragment() {

    lateinit var mBinding: DB
    lateinit var mViewModel: VM

    abstract fun initDataBinding(): DB

    abstract fun initData()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The inflater and container are not passed on, so initDataBinding must inflate its layout
        // by itself.
        mBinding = initDataBinding()
        mViewModel = initViewModel()
        return mBinding.root
    }

    /**
     * The binding is unbound when the fragment detaches from its host.
     */
    override fun onDetach() {
        super.onDetach()
        mBinding.unbind()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    /**
     * Index 1 selects VM; index 0 would be DB. This works only when a subclass directly fixes both
     * type arguments.
     */
    private fun getViewModelClass(): Class<VM> {
        val type = javaClass.genericSuperclass
        val pt = type as ParameterizedType
        return pt.actualTypeArguments[1] as Class<VM>
    }

    private fun initViewModel(): VM {
        val factory = getViewModelFactory()
        return if (null != factory) {
            ViewModelProvider(this, factory).get(getViewModelClass())
        } else {
            ViewModelProvider(this).get(getViewModelClass())
        }
    }

    open fun getViewModelFactory(): ViewModelProvider.Factory? {
        return null
    }

    companion object {
        const val CLIENT_INTERFACE_NAME = "shorts_client"
    }
}
