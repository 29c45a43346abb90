/*
 * Inflates activity_main and looks up its six views once, so callers reach them as fields instead
 * of calling findViewById.
 */
package kz.solvador.todo.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import kz.solvador.todo.R

/**
 * The view binding of layout activity_main, written by hand since no Android Gradle build makes it.
 */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val bottomControls: LinearLayout = root.findViewById(R.id.bottomControls)
    val emptyStateView: TextView = root.findViewById(R.id.emptyStateView)
    val fabAdd: View = root.findViewById(R.id.fabAdd)
    val fabBack: View = root.findViewById(R.id.fabBack)

    companion object {
        // No parent is passed, so the root is not attached anywhere and the caller hands root to
        // setContentView; the cast throws if the layout's root view is not a LinearLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
