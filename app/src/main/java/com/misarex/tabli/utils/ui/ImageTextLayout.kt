/*
 * A compound view showing an image beside a top and a bottom text, with initial content taken from
 * the image_text_layout styleable attributes. init has to run in order: inflate, bind the three
 * children, then apply attributes, because initByAttributes writes into the views that setupUI
 * binds. Attributes that are missing leave whatever the inflated layout defines. After
 * construction, only the top text can be changed from outside.
 */
package com.misarex.tabli.utils.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.misarex.tabli.R

open class ImageTextLayout : RelativeLayout {
    private lateinit var imageView: ImageView
    private lateinit var topTextView: TextView
    private lateinit var bottomTextView: TextView


    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val inflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflator.inflate(R.layout.image_text_layout, this)

        setupUI(this)

        // With defStyleAttr and defStyleRes both 0, values come only from the given attrs and the
        // theme; the one-argument constructor passes null attrs.
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.image_text_layout, 0, 0)
        initByAttributes(attributes)
        // The TypedArray is recycled only after every value has been read, since reading from a
        // recycled array is not allowed.
        attributes.recycle()
    }

    private fun setupUI(mainView: View) {
        imageView = mainView.findViewById(R.id.image)
        topTextView = mainView.findViewById(R.id.top_text)
        bottomTextView = mainView.findViewById(R.id.bottom_text)
    }

    private fun initByAttributes(attributes: TypedArray) {

        val image = attributes.getDrawable(R.styleable.image_text_layout_left_image)
        val topText = attributes.getText(R.styleable.image_text_layout_top_text)
        val bottomText = attributes.getText(R.styleable.image_text_layout_bottom_text)

        // Each null check keeps the layout's own default when that attribute is absent, instead of
        // clearing it.
        if (image != null) {
            imageView.setImageDrawable(image)
        }

        if (topText != null) {
            topTextView.text = topText
        }

        if (bottomText != null) {
            bottomTextView.text = bottomText
        }
    }

    private fun updateImage(src: Drawable?) {
        this.imageView.setImageDrawable(src)
    }

    fun updateTopText(text: String) {
        this.topTextView.text = text
    }

    private fun updateBottomText(text: String) {
        this.bottomTextView.text = text
    }

    companion object {
        private const val TAG = "ImageTextLayout"
    }
}
