/*
 * Base activity that builds a data binding and a ViewModel for its subclass in onCreate, then
 * hands control to the subclass. Subclasses supply the binding through initDataBinding and their
 * setup through initData. The ViewModel class is read by reflection from the second type argument
 * of the direct superclass.
 */
package cn.drarito.mobile.tv.base

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import java.lang.reflect.ParameterizedType

abstract class BaseDataBindingActivity<DB : ViewDataBinding, VM : BaseModel> : BaseActivity() {
    lateinit var mBinding: DB
    lateinit var mViewModel: VM

    abstract fun initDataBinding(): DB

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setContentView uses its root. initData runs last so it can
        // rely on both mBinding and mViewModel.
        mBinding = initDataBinding()
        setContentView(mBinding.root)
        mViewModel = initViewModel()
        initData()

    }

    override fun onDestroy() {
        super.onDestroy()
        mBinding.unbind()
    }

    /**
     * This requires the concrete class to extend this one directly with concrete type arguments.
     * Otherwise the cast to ParameterizedType or to Class fails at runtime.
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

    /**
     * A non-null factory makes initViewModel build the ViewModel through it. Null uses the default
     * provider.
     */
    open fun getViewModelFactory(): ViewModelProvider.Factory? {
        return null
    }

    open fun isShortsActivity(): Boolean {
        return false
    }
}
