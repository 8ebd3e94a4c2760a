/*
 * Builds a compound view from an icon-and-count item layout, optionally seeded with an icon and
 * text from XML attributes. It shows a count abbreviated with k or m. setCountText stores the
 * number in countNumber and displays it formatted; plusCount increments that stored number, so the
 * two share state.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.drarito.mobile.tv.R

import java.util.Locale

class ShortAuthorView : RelativeLayout {
    var icon: Drawable? = null
    var text: String? = null

    constructor(context: Context?) : super(context) {
        initView()
    }

    /**
     * Only this constructor reads the styleable attributes, and it reads them before initView so
     * the icon and text apply on inflation. The other constructors leave icon and text null.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val typeArray: TypedArray? = context?.obtainStyledAttributes(attrs, R.styleable.ShortAuthorView, 0, 0)
        typeArray?.let {
            icon = it.getDrawable(R.styleable.ShortAuthorView_author_src)
            text = it.getString(R.styleable.ShortAuthorView_author_text)
            it.recycle()
        }
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context,
        attrs,
        defStyleAttr,
        defStyleRes) {
        initView()
    }

    /**
     * The Locale.US format always prints a dot with one decimal. For example, 999 stays "999",
     * 1500 gives "1.5k", and 2345678 gives "2.3m".
     */
    private fun formatCount(count: Int): String {
        return when {
            count >= 1_000_000 -> {
                String.format(Locale.US, "%.1f", count / 1_000_000.0) + "m"
            }

            count >= 1_000 -> {
                String.format(Locale.US, "%.1f", count / 1_000.0) + "k"
            }

            else -> {
                count.toString()
            }
        }
    }

    private var itemIconIV: ImageView? = null
    private var itemCountTV: TextView? = null
    /**
     * The count starts at 0, so the first plusCount shows "1" unless setCountText ran earlier.
     */
    private var countNumber: Int = 0
    private fun initView() {
        // The layout is inflated without attaching, then added explicitly with addView.
        val view = LayoutInflater.from(context).inflate(R.layout.item_shorts_author_action, this, false)
        itemIconIV = view.findViewById(R.id.item_author_icon)
        itemCountTV = view.findViewById(R.id.item_author_count_text)

        icon?.let {
            itemIconIV?.setImageDrawable(it)
        }
        itemCountTV?.text = text
        addView(view)
    }

    /**
     * This adds one to countNumber and redisplays it. It does nothing if the count TextView was
     * not found.
     */
    fun plusCount(step: Int = 1) {
        if (null != itemCountTV) {
            setCountText(++countNumber)
        }
    }

    fun setCountText(count: Int = 0) {
        countNumber = count
        itemCountTV?.text = formatCount(count)
    }
    fun setImageDrawable(id: Int) {
        val drawable: Drawable = resources.getDrawable(id)
        itemIconIV?.setImageDrawable(drawable)
    }
}
