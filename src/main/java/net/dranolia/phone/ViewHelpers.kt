package net.dranolia.phone

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/** Iterate a LinearLayout's children without exposing the count/index bookkeeping. */
fun LinearLayout.forEachChild(f: (Int, View) -> Unit) {
    // The index passed is the child's position, which pick compares to the selected row index.
    for (i in 0 until childCount) f(i, getChildAt(i))
}

/** The round translucent back button that floats over hero images. */
fun BaseActivity.backButton() = ImageView(this).apply {
    setImageResource(R.drawable.ic_back)
    scaleType = ImageView.ScaleType.CENTER
    background = rounded(Color.parseColor("#80000000"), dpf(22f))
    contentDescription = "Back"
    // Back just finishes the host activity; nothing is saved first.
    setOnClickListener { finish() }
}
