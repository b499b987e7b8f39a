/*
 * Shows a verification code as a row of etNumber boxes, all filled from the single edit text et.
 * Construction reads the XML attributes, falls back to bundled drawables, builds and adds the
 * boxes, binds the listeners and sets the focus look. The text watcher moves each character typed
 * into et into the first empty box and then clears et again. Delete key presses and the backspace
 * callback empty the last filled box. While et has focus, the next box to fill gets the focus
 * drawable; without focus, the whole view is dimmed to half alpha.
 */
package com.xyz.module.support.view.codeview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.xyz.module.support.R

class VerificationCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Holds the etNumber boxes in order. createPwdViews fills every entry, so the !! uses below
     * depend on it having run first.
     */
    private lateinit var mPwdTextViews: Array<PwdTextView?>
    private lateinit var et: PwdEditText
    private lateinit var containerEt: LinearLayout
    /**
     * Number of boxes and also the maximum length of et; change it only through setEtNumber, which
     * rebuilds the boxes.
     */
    var etNumber: Int = 0
        private set
    private var etWidth: Int = 0
    private var textSize: Float = 0f
    private var textColor: ColorStateList? = null
    private  var normalBackground: Drawable? = null
    private var pwdMode = false
    private var pwdRadius: Float = 0f
    private var focusBackground: Drawable? = null
    private var dividerDrawable: Drawable? = null
    private var inputCompleteListener: InputCompleteListener? = null
    /**
     * A single watcher instance lets setEtNumber remove exactly the watcher that bindListeners
     * added.
     */
    private val textWatcher: TextWatcher = MyTextWatcher()

    init {
        initView(context, attrs, defStyleAttr)
    }

    /**
     * onInputAdded fires once for each character placed in a box, and onInputRemoved once for each
     * box cleared by clearLastInput; only onInputAdded has to be implemented.
     */
    interface InputCompleteListener {
        fun onInputAdded()

        fun onInputRemoved() {}
    }

    private fun dipToPx(dip: Float, context: Context): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.resources.displayMetrics)
    }


    /**
     * Used for the box that receives the next character: it gets the focus drawable only while et
     * has focus.
     */
    private fun  getMEtBackgroundDrawableFocus(): Drawable? {
        return if (et.hasFocus()) focusBackground else normalBackground
    }

    private fun initView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) {
        LayoutInflater.from(context).inflate(R.layout.layout_identifying_code,this)
        containerEt = findViewById(R.id.container_et)
        et = findViewById(R.id.et)

        val attributes =
            context.obtainStyledAttributes(
                attrs,
                R.styleable.VerificationCodeView,
                defStyleAttr,
                0
            )
        etNumber = attributes.getInteger(R.styleable.VerificationCodeView_icv_et_number, 1)

        // The fallback 42 is in pixels, not dp, and each box's height is set equal to this width.
        etWidth =  attributes.getDimensionPixelSize(R.styleable.VerificationCodeView_icv_et_width, 42)
        dividerDrawable = attributes.getDrawable(R.styleable.VerificationCodeView_icv_et_divider_drawable)
        textSize =  attributes.getDimensionPixelSize(
            R.styleable.VerificationCodeView_icv_et_text_size,
            context.spToPx(16f).toInt()
        ).toFloat()

        textColor = attributes.getColorStateList(R.styleable.VerificationCodeView_icv_et_text_color)
        focusBackground = attributes.getDrawable(R.styleable.VerificationCodeView_icv_et_bg_focus)
        normalBackground = attributes.getDrawable(R.styleable.VerificationCodeView_icv_et_bg_normal)
        pwdMode = attributes.getBoolean(R.styleable.VerificationCodeView_icv_et_pwd, false)
        pwdRadius = attributes.getDimensionPixelSize(R.styleable.VerificationCodeView_icv_et_pwd_radius, 0)
            .toFloat()
        attributes.recycle()

        // These defaults must be in place before setupViews, which hands the backgrounds and the
        // divider to the boxes.
        if (dividerDrawable ==  null) dividerDrawable = context.resources.getDrawable(R.drawable.shape_divider_identifying)

        if (focusBackground ==  null) focusBackground = context.resources.getDrawable(R.drawable.shape_icv_et_bg_focus)

        if (normalBackground ==  null) normalBackground = context.resources.getDrawable(R.drawable.shape_icv_et_bg_normal)

        setupViews()
        refreshFocusState()
    }




    private fun addPwdViews(pwdTextViews: Array<PwdTextView?>) {
        for (pv in pwdTextViews) {
            containerEt.addView(pv)
        }
    }

    private fun createPwdViews(
        context: Context, pwdNum: Int, width: Int, dividerDrawable: Drawable?,
        textSize: Float, textColor: ColorStateList?
        ) {
        et.isCursorVisible = false
        // Capping et at pwdNum characters limits how much a single paste can pass to the watcher.
        et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(pwdNum))
        if (dividerDrawable != null) {
            dividerDrawable.setBounds(
                0, 0, dividerDrawable.minimumWidth,
                dividerDrawable.minimumHeight
            )
            containerEt.dividerDrawable = dividerDrawable
        }
        mPwdTextViews = arrayOfNulls(pwdNum)
        for (i in 0 until pwdNum) {
            val pv = PwdTextView(context)
            pv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            pv.setTextColor(textColor)
            pv.setWidth(width)
            pv.setHeight(width)
            pv.setBackgroundDrawable(normalBackground)
            pv.gravity = Gravity.CENTER
            // The boxes are not focusable, so focus and input stay with et.
            pv.isFocusable = false
            mPwdTextViews[i] = pv
        }
    }

    private fun setupViews() {
        createPwdViews(context, etNumber, etWidth, dividerDrawable, textSize, textColor)
        addPwdViews(mPwdTextViews)
        bindListeners()
    }

    private fun bindListeners() {
        et.addTextChangedListener(textWatcher)
        et.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the DEL key-down event is consumed, so one press clears one box; the key-up
                // event falls through.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        clearLastInput()
                        return true
                    }
                }
                return false
            }
        })
        // A second route to clearLastInput, through et's backspace callback.
        et.setBackSpaceListener(object : TInputConnection.BackspaceListener {
            override fun onBackspace(): Boolean {
                clearLastInput()
                return false
            }
        })
        et.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                setFocusState(hasFocus)
            }
        }
    }

    private fun Context.spToPx(sp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)
    }

    private fun clearLastInput() {
        // Scans backward to find the last filled box. For example, with "12" in four boxes, box 1
        // is cleared and gets the focus look as the next box to fill, while box 2 goes back to the
        // normal background.
        for (i in mPwdTextViews.indices.reversed()) {
            val pv = mPwdTextViews[i]

            // Text that is only whitespace counts as empty.
            if (pv!!.text.toString().trim { it <= ' ' } != "") {
                if (pwdMode) {
                    pv.clearPwd()
                }
                pv.text = ""
                if (inputCompleteListener != null) {
                    inputCompleteListener!!.onInputRemoved()
                }
                pv.background = getMEtBackgroundDrawableFocus()
                if (i < etNumber - 1) mPwdTextViews[i + 1]?.background = normalBackground
                break
            }
        }
    }

    private fun refreshFocusState() {
        val hasFocus = et.hasFocus()
        setFocusState(hasFocus)
    }

    private fun setFocusState(hasFocus: Boolean) {
        // Only the first empty box is changed; if every box is filled, only the alpha changes.
        for (pv in mPwdTextViews) {
            if (pv!!.length() == 0) {
                if (hasFocus) {
                    pv.background = getMEtBackgroundDrawableFocus()
                } else {
                    pv.background = normalBackground
                }
                break
            }
        }
        alpha = if (hasFocus) 1.0f else 0.5f
    }

    private fun setText(text: String) {
        // Fills the first empty box and resets it to normal. While et is focused, the following
        // box gets the focus look. When all boxes are full, the character is dropped.
        for ((i, pv) in mPwdTextViews.withIndex()) {
            if (pv!!.text.toString().trim { it <= ' ' } == "") {
                if (pwdMode) {
                    pv.drawPwd(pwdRadius)
                }
                pv.text = text
                if (inputCompleteListener != null) {
                    inputCompleteListener!!.onInputAdded()
                }
                pv.background = normalBackground
                if (i < etNumber - 1) {
                    if (et.hasFocus()) mPwdTextViews[i + 1]?.background = getMEtBackgroundDrawableFocus()
                     else mPwdTextViews[i + 1]?.background = normalBackground
                }
                break
            }
        }
    }

    private inner class MyTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            val content = editable.toString()
            // This emptiness check also ends the nested call caused by et.setText("") below, so
            // clearing et never fills a box.
            if (!TextUtils.isEmpty(content)) {
                // Splitting on an empty regex gives one string per character plus empty strings at
                // both ends; dropWhile and dropLastWhile remove them, so "12" becomes ["1",
                // "2"].
                val regex = "".toRegex()
                val splits = content.split(regex).dropWhile { it.isEmpty() }.dropLastWhile { it.isEmpty() }.toTypedArray()

                // Move the typed characters into the boxes, then clear the hidden input
                for (i in splits.indices) {
                    if (i > etNumber) break
                    setText(splits[i])
                    // Clearing et after each character keeps it empty, so the next keystroke
                    // arrives as a single new character.
                    et.setText("")
                }
            }
        }
    }

    /**
     * Empties every box and gives the first one the focus look if et is focused; it neither
     * notifies inputCompleteListener nor changes et.
     */
    fun clearContent() {
        for ((i, pwdTextView) in mPwdTextViews.withIndex()) {
            if (i == 0) {
                mPwdTextViews[i]?.background = getMEtBackgroundDrawableFocus()
            }else{
                mPwdTextViews[i]?.background = normalBackground
            }

            if (pwdMode) {
                pwdTextView!!.clearPwd()
            }

            pwdTextView!!.text = ""
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshFocusState()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var mHeightMeasureSpec = heightMeasureSpec
        // An AT_MOST height, as produced by wrap_content, becomes exactly 50dp; other modes pass
        // through unchanged.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            mHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                dipToPx(50f, context).toInt(), MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, mHeightMeasureSpec)
    }

    fun setInputCompleteListener(inputCompleteListener: InputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener
    }

    /**
     * Removing the watcher and all boxes first keeps bindListeners from adding a second watcher;
     * any entered digits are discarded along with the old boxes.
     */
    fun setEtNumber(etNumber: Int) {
        this.etNumber = etNumber

        et.removeTextChangedListener(textWatcher)
        containerEt.removeAllViews()

        setupViews()
    }

    val editText: EditText
        get() = et

    /**
     * Joins the trimmed text of every box in order, so empty boxes contribute nothing; boxes
     * holding "1", "" and "3" give "13".
     */
    val inputContent: String
        get() {
            val buffer = StringBuffer()
            for (pv in mPwdTextViews) {
                val text = pv!!.text.toString()
                buffer.append(text.trim { it <= ' ' })
            }
            return buffer.toString()
        }

    /**
     * The mode is read only when boxes are later filled or cleared; nothing is redrawn here.
     */
    fun setPwdMode(pwdMode: Boolean) {
        this.pwdMode = pwdMode
    }
}
