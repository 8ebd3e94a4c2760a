/*
 * Runs a two-page create-video flow in one content container: a select page and a preview page.
 * initFragments builds both pages once in initData, so getFragment only works after that. Other
 * code moves between pages with getFragment and switchFragment. Pages that switchFragment adds get
 * a back stack entry named after their class, so back returns to the earlier page. onDestroy
 * removes every listed page in one transaction.
 */
package cn.drarito.mobile.tv.activity.shorts

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseShortsDataBindingActivity
import cn.drarito.mobile.tv.databinding.ActivityShortsCreateVideoBinding
import cn.drarito.mobile.tv.fragment.shorts.ShortsPreviewFragment
import cn.drarito.mobile.tv.fragment.shorts.ShortsSelectFragment
import cn.drarito.mobile.tv.viewmodel.base.BaseModel

import java.util.ArrayList

class ShortsCreateVideoActivity : BaseShortsDataBindingActivity<ActivityShortsCreateVideoBinding, BaseModel>() {

    /**
     * Index 0 holds the select page and index 1 the preview page, in the order initFragments adds
     * them.
     */
    private var fragments = ArrayList<Fragment>()

    override fun initDataBinding(): ActivityShortsCreateVideoBinding {
        return ActivityShortsCreateVideoBinding.inflate(layoutInflater)
    }

    private fun initFragments() {
        fragments.add(ShortsSelectFragment())
        fragments.add(ShortsPreviewFragment())
    }

    fun changeTitle(title: String) {
        mBinding.textView.text = title
    }

    /**
     * An index outside 0..1, or a call before initData has filled the list, throws
     * IndexOutOfBoundsException.
     */
    fun getFragment(index: Int): Fragment {
        return fragments[index]
    }

    override fun initData() {
        initFragments()
        // The select screen is the first page; it is not put on the back stack, so back leaves.
        supportFragmentManager.beginTransaction().add(R.id.shorts_create_content, fragments[0]).commitAllowingStateLoss()

        mBinding.imageView.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        for (i in fragments.indices) {
            fragmentTransaction.remove(fragments[i])
        }
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * An already added page is only shown again and gets no new back stack entry. The page
     * currently on screen is not hidden here.
     */
    fun switchFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        if (!fragment.isAdded){
            transaction.add(R.id.shorts_create_content, fragment)
            transaction.addToBackStack(fragment.javaClass.simpleName)
        } else {
            transaction.show(fragment)
        }
        transaction.commitAllowingStateLoss()
    }

}
