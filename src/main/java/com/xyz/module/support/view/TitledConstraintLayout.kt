/*
 * Inflates a title layout into a ConstraintLayout and fills the title view from XML attributes for
 * its text and text appearance. The constructor first makes sure the layout has an id, then pins
 * the title to the top-left corner with equal top and left margins. Child lookups go through
 * findCachedView, which keeps each result in a lazily created map.
 */
package com.xyz.module.support.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.xyz.module.support.R
import java.util.HashMap
import kotlin.math.roundToInt

class TitledConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var viewCache: HashMap<Int, View>? = null

    init {
        // An id is required because the title's topToTop and leftToLeft constraints refer to this
        // layout by id; older API levels get a fixed resource id instead.
        if (id == View.NO_ID) {
            if (Build.VERSION.SDK_INT > 17) {
                id = generateViewId()
            } else {
                id = R.id.TitledConstraintLayoutId
            }
        }

        LayoutInflater.from(context).inflate(R.layout.layout_title, this, true)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitledConstraintLayout)
        (findCachedView(R.id.tv_title) as SettableTextView).text =
            typedArray.getString(R.styleable.TitledConstraintLayout_title)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (findCachedView(R.id.tv_title) as SettableTextView).setTextAppearance(
                typedArray.getResourceId(R.styleable.TitledConstraintLayout_titleTextStyle, 0)
            )
        } else {
            (findCachedView(R.id.tv_title) as SettableTextView).setTextAppearance(
                context, typedArray.getResourceId(R.styleable.TitledConstraintLayout_titleTextStyle, 0)
            )
        }
        typedArray.recycle()

        val textView = findCachedView(R.id.tv_title) as SettableTextView
        val layoutParams = textView.layoutParams

        // If the title's layout params are not ConstraintLayout params, the cast throws, and the
        // title keeps its inflated position.
        try {
            val params = layoutParams as LayoutParams
            params.topToTop = this.id
            params.leftToLeft = this.id
            params.setMargins(
                resources.getDimension(R.dimen.px120).roundToInt(),
                resources.getDimension(R.dimen.px120).roundToInt(),
                0, 0
            )
            textView.layoutParams = params

        } catch (ignored: Throwable) {
        }
    }

    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null lookup result is stored as well, so an id that is not found is searched for again
        // on every call.
        var cached = viewCache!![viewId]
        if (cached == null) {
            cached = findViewById(viewId)
            viewCache!![viewId] = cached
        }
        return cached
    }
}
