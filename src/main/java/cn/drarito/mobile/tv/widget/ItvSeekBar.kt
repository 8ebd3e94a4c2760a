/*
 * Draws a seek bar that shows clock-time labels above its track. Each label's time is a start time
 * plus the progress value taken as seconds. The mode comes from the seekbarType attribute or from
 * setSeekBarType. In live mode it draws the secondary-progress label and, once the gap is large
 * enough, the current-progress label; schedule mode draws only the current label and VOD mode
 * draws none. Setting a label background raises the top padding by the label height, and onDraw
 * paints in that band. The view listens to its own changes, pulls live progress back when it
 * passes secondary progress, and relays events to the listener set from outside.
 */
package cn.drarito.mobile.tv.widget

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar

import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.enums.SeekBarType
import cn.drarito.mobile.tv.utils.SizeUtil

import java.util.Calendar

import time.DateFormats

class ItvSeekBar : AppCompatSeekBar, SeekBar.OnSeekBarChangeListener {
    /**
     * Scratch value reused by getLabelText; each call resets hour, minute and second before
     * adding, but the date part carries over between calls.
     */
    private val calendar: Calendar
    private var mProgressLabelPaint: Paint? = null
    private var mSecondaryProgressLabelPaint: Paint? = null
    /**
     * Top padding before any label height was added; setLabelHeight builds on this value so
     * repeated calls never stack the label height twice.
     */
    private var mPaddingTop = 0
    /**
     * Taller of the two label backgrounds' intrinsic heights, or 0 when neither is set.
     */
    private var mLabelHeight = 0
    private var mProgressLabelBackground: Drawable? = null
    private var mSecondaryProgressLabelBackground: Drawable? = null
    /**
     * Outside listener; the base class is given this view instead, and events are relayed through
     * this field.
     */
    private var onSeekBarChangeListener: OnSeekBarChangeListener? = null
    private var seekBarType = SEEKBAR_TYPE_LIVE
    /**
     * Must be two-digit HH:mm:ss, because getLabelText reads fixed character ranges from it.
     */
    private var sStartTime = "00:00:00"

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (seekBarType != SEEKBAR_TYPE_VOD) {
            canvas.save()
            // paddingTop already includes mLabelHeight, so the vertical shift equals the original
            // top padding. Subtracting thumbOffset here cancels the thumbOffset that setLabelPos
            // adds, so a label anchor lands at paddingLeft plus the progress fraction of the
            // available width.
            canvas.translate((paddingLeft - thumbOffset).toFloat(), (paddingTop - mLabelHeight).toFloat())
            when (seekBarType) {
                SEEKBAR_TYPE_LIVE -> {
                    drawSecPg(canvas)
                    // With the default delay of 120: secondary 500 and progress 400 give 100, so
                    // only the secondary label is drawn; progress 300 gives 200, so both are
                    // drawn.
                    if (secondaryProgress - progress > CHANNEL_DELAY) {
                        drawPg(canvas)
                    }
                }
                SEEKBAR_TYPE_SCHEDULE -> drawPg(canvas)
            }
            // Undoes the translation so later drawing on this canvas is not shifted.
            canvas.restore()
        }
    }

    /**
     * Draws nothing without a background; with one, textPaint must be non-null or the !! throws. A
     * max of 0 puts the label at fraction 0.
     */
    private fun drawLabel(canvas: Canvas, textPaint: Paint?, background: Drawable?, labelText: String, progress: Int) {
        if (background != null) {
            val percent = if (max > 0) progress / max.toFloat() else 0f
            setLabelPos(width, background, percent, 0)
            background.draw(canvas)
            // fontMetrics.top is negative and bottom positive, so subtracting half their sum from
            // the box centre centres the glyphs vertically; the extra 5 pixels lift the text
            // slightly.
            val fh = textPaint!!.fontMetrics.top + textPaint.fontMetrics.bottom
            canvas.drawText(labelText, (background.bounds.left + background.intrinsicWidth / 2).toFloat(),
                    (background.bounds.top + background.intrinsicHeight / 2 - fh / 2 - 5).toFloat(), textPaint)
        }
    }

    private fun drawPg(canvas: Canvas) {
        drawLabel(canvas, mProgressLabelPaint, mProgressLabelBackground, getLabelText(progress), progress)
    }

    fun drawSecPg(canvas: Canvas) {
        drawLabel(canvas, mSecondaryProgressLabelPaint, mSecondaryProgressLabelBackground,
                getLabelText(secondaryProgress), secondaryProgress)
    }

    private fun getLabelText(progress: Int): String {
        // Example: start "20:15:30" and progress 90 give 20:17:00. A start string shorter than 8
        // characters or with non-digits in these ranges throws.
        calendar[Calendar.HOUR_OF_DAY] = sStartTime.subSequence(0, 2).toString().toInt()
        calendar[Calendar.MINUTE] = sStartTime.subSequence(3, 5).toString().toInt()
        calendar[Calendar.SECOND] = sStartTime.subSequence(6, 8).toString().toInt()
        calendar.add(Calendar.SECOND, progress)
        return DateFormats.hourMinuteSecond().format(calendar.time)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val styledAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.ItvSeekBar, 0, 0)
        // Defaults to live mode when the attribute is absent.
        seekBarType = styledAttributes.getInt(R.styleable.ItvSeekBar_seekbarType, SEEKBAR_TYPE_LIVE)
        max = 100
        mPaddingTop = paddingTop
        if (seekBarType != SEEKBAR_TYPE_VOD) {
            mProgressLabelPaint = labelPaint()
        }
        if (seekBarType == SEEKBAR_TYPE_LIVE) {
            // Both label fields point at one Paint object, so a change made through either one
            // shows in both labels.
            mSecondaryProgressLabelPaint = mProgressLabelPaint
            mProgressLabelPaint!!.color = Color.WHITE
            // Starts secondary progress one above its initial value; incrementProgressBy below
            // does the same for progress in every mode.
            incrementSecondaryProgressBy(1)
        }
        incrementProgressBy(1)
        // Goes to the base class directly, because the override below only stores the listener.
        super.setOnSeekBarChangeListener(this)
        styledAttributes.recycle()
    }

    private fun setLabelHeight() {
        mLabelHeight = 0
        if (mProgressLabelBackground != null) {
            mLabelHeight = mProgressLabelBackground!!.intrinsicHeight
        }
        if (mSecondaryProgressLabelBackground != null) {
            if (mSecondaryProgressLabelBackground!!.intrinsicHeight > mLabelHeight) {
                mLabelHeight = mSecondaryProgressLabelBackground!!.intrinsicHeight
            }
        }
        // Adds the label height to the saved original top padding rather than to the current
        // padding.
        setPadding(paddingLeft, mPaddingTop + mLabelHeight, paddingRight, paddingBottom)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (seekBarType == SEEKBAR_TYPE_LIVE) {
            val secondary = secondaryProgress
            // Example: secondary 80 and a drag to 90 set progress back to 80, and the value 90 is
            // not relayed to the outside listener.
            if (progress > secondary) { //滑动超过缓冲区
                setProgress(secondary)
            } else {
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener!!.onProgressChanged(seekBar, progress, fromUser)
                }
            }
        } else {
            if (onSeekBarChangeListener != null) {
                onSeekBarChangeListener!!.onProgressChanged(seekBar, progress, fromUser)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (onSeekBarChangeListener != null) {
            onSeekBarChangeListener!!.onStartTrackingTouch(seekBar)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (onSeekBarChangeListener != null) {
            onSeekBarChangeListener!!.onStopTrackingTouch(seekBar)
        }
    }

    /**
     * Example: width 600 with paddings 20 and 20 leaves 560; scale 0.5 gives an offset of 280 plus
     * thumbOffset. The progress background ends at that offset and the secondary background starts
     * there, so they sit on opposite sides. A gap of Int.MIN_VALUE keeps the old top and bottom;
     * any other gap becomes the top. A drawable matching neither field keeps its old bounds.
     */
    private fun setLabelPos(w: Int, background: Drawable?, scale: Float, gap: Int) {
        if (background == null) return
        val availableWidth = w - paddingLeft - paddingRight
        val drawableWidth = background.intrinsicWidth
        val drawableHeight = background.intrinsicHeight
        val offset = (availableWidth * scale + thumbOffset).toInt()
        val top: Int
        val bottom: Int
        if (gap == Int.MIN_VALUE) {
            val oldBounds = background.bounds
            top = oldBounds.top
            bottom = oldBounds.bottom
        } else {
            top = gap
            bottom = gap + drawableHeight
        }
        if (background == mProgressLabelBackground) {
            background.setBounds(offset - drawableWidth, top, offset, bottom)
        } else if (background == mSecondaryProgressLabelBackground) {
            background.setBounds(offset, top, offset + drawableWidth, bottom)
        }
    }

    /**
     * Also replaces the start time that all later labels are computed from.
     */
    fun setAvailableProgress(availableProgress: Int, sStartTime: String) {
        this.sStartTime = sStartTime
        this.secondaryProgress = availableProgress
    }

    fun setCurrentProgress(currentProgress: Int) {
        // Has effect only in live mode; e.g. secondary 300 and a request of 350 set progress to
        // 300.
        if (seekBarType == SEEKBAR_TYPE_LIVE) {
            val availableProgress = secondaryProgress
            this.progress = if (currentProgress >= availableProgress) availableProgress else currentProgress
        }
    }

    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener) {
        onSeekBarChangeListener = l
    }

    fun setProgressLabelBackground(progressLabelBackground: Drawable?) {
        mProgressLabelBackground = progressLabelBackground
        setLabelHeight()
    }

    fun setSecondaryProgressLabelBackground(secondaryProgressLabelBackground: Drawable?) {
        mSecondaryProgressLabelBackground = secondaryProgressLabelBackground
        setLabelHeight()
    }

    /**
     * Text size is 13 times the screen density. In edit mode the text size is left at Paint's
     * default, and the context is cast to Activity? before the size is read.
     */
    private fun labelPaint() = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        if (!isInEditMode) {
            textSize = (13 * SizeUtil.getDensity(context as Activity?)).toFloat()
        }
        color = Color.WHITE
    }

    fun setSeekBarType(type: SeekBarType) {
        seekBarType = when (type) {
            SeekBarType.SEEKBAR_TYPE_LIVE -> SEEKBAR_TYPE_LIVE
            SeekBarType.SEEKBAR_TYPE_SCHEDULE -> SEEKBAR_TYPE_SCHEDULE
            SeekBarType.SEEKBAR_TYPE_VOD -> SEEKBAR_TYPE_VOD
        }
        // Existing paints are kept, so switching modes does not reset label colours. Unlike init,
        // this path does not change secondary progress.
        if (seekBarType != SEEKBAR_TYPE_VOD && mProgressLabelPaint == null) {
            mProgressLabelPaint = labelPaint()
        }
        if (seekBarType == SEEKBAR_TYPE_LIVE && mSecondaryProgressLabelPaint == null) {
            mSecondaryProgressLabelPaint = mProgressLabelPaint
        }
        invalidate()
    }

    /**
     * Not clamped here, and not limited to live mode; a null start time throws at the !!.
     */
    fun setCurrentProgress(position: Int, sStartTime: String?) {
        this.sStartTime = sStartTime!!
        progress = position
        invalidate()
    }

    companion object {
        /**
         * 直播时，缓冲进度超过当前进度该值以上才绘制当前进度标签
         */
        private val CHANNEL_DELAY = ItvContext.getParamInt("cn.drarito.api.config.parm.CHANNELDELAY", 120)
        /**
         * 直播
         */
        private const val SEEKBAR_TYPE_LIVE = 0
        /**
         * 回看
         */
        private const val SEEKBAR_TYPE_SCHEDULE = 1
        /**
         * 点播
         */
        private const val SEEKBAR_TYPE_VOD = 2
        private const val MAX_TIMES = 1
    }

    init {
        calendar = Calendar.getInstance()
    }
}
