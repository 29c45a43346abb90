package kz.solvador.todo.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kz.solvador.todo.R

/**
 * The view binding of layout item_place, written by hand since no Android Gradle build makes it.
 */
class ItemPlaceBinding private constructor(val root: LinearLayout) {
    val placeName: TextView = root.findViewById(R.id.placeName)
    val placeIcon: ImageView = root.findViewById(R.id.placeIcon)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemPlaceBinding {
            val root = inflater.inflate(R.layout.item_place, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return ItemPlaceBinding(root)
        }
    }
}
