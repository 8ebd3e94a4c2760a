package cn.drarito.mobile.tv.base

import androidx.fragment.app.Fragment

/**
 * 空Base Fragment；
 *
 */
open class BaseFragment : Fragment()
