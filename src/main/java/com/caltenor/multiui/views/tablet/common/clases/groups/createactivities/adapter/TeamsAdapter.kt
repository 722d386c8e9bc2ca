/*
 * Shows one flat, mutable list in which team headers and learners share the same rows. Headers are
 * told apart only by identification -1 or -2; they are drawn bold and without the captain box.
 * Learners show the box, checked when teamCaptain is true. Because holders are recycled, every
 * bind resets the typeface, the visibility and the check state.
 */
package com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltenor.crono.entities.CronoUser
import com.caltenor.multiui.R
import com.caltenor.multiui.utils.isTrue

/* Filas de los equipos: cabeceras (identification -1 equipo, -2 sin equipo) y alumnos con su casilla de capitan */
class TeamsAdapter(var learnersListUpdate: MutableList<CronoUser>) : RecyclerView.Adapter<TeamsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout that lacks either view fail when the holder is created, not later
         * at bind.
         */
        val name = view.findViewById<TextView>(R.id.fragment_create_activity_groups_row__text_view__name)!!
        val captain = view.findViewById<CheckBox>(R.id.fragment_create_activity_groups_row__check_box__captain)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_create_activity_groups_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val learner = learnersListUpdate[position]
        val header = learner.identification == -1L || learner.identification == -2L
        holder.name.text = learner.name
        holder.name.setTypeface(null, if (header) Typeface.BOLD else Typeface.NORMAL)
        holder.captain.visibility = if (header) View.GONE else View.VISIBLE
        // A null teamCaptain counts as unchecked.
        holder.captain.isChecked = learner.teamCaptain.isTrue()
    }

    /**
     * learnersListUpdate is a public var, so a caller that replaces or edits it must notify the
     * adapter itself.
     */
    override fun getItemCount() = learnersListUpdate.size
}
