/*
 * Shows a list of Place records in a RecyclerView, each row with a name and an icon chosen from
 * the place's id or icon_name. Row taps and unrecognized icon names go out through the two
 * constructor callbacks. The places list is what every position is read from. updateData swaps it
 * for a new list and dispatches only the row changes that DiffUtil computes.
 */
package kz.solvador.todo

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kz.solvador.todo.databinding.ItemPlaceBinding

class PlaceAdapter(var places: List<Place>,
                   private val onPlaceClick: (Place) -> Unit,
                   private val onInvalidIcon: (Place) -> Unit) : RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder>() {

    init {
        // Stable ids must be enabled before any observer attaches, which is why this is done in
        // init; getItemId supplies them.
        setHasStableIds(true)
    }

    /**
     * The item id is the hash of the place's String id, so the same id string always maps to the
     * same item id across updates.
     */
    override fun getItemId(position: Int): Long = places[position].id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
        val binding = ItemPlaceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PlaceViewHolder(binding)
    }

    override fun getItemCount() = places.size

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        val place = places[position]
        holder.binding.placeName.text = place.name

        // Логика выбора иконки
        val iconRes = when (place.id) {
            "ADD_NEW" -> android.R.drawable.ic_input_add
            "ALL" -> R.drawable.ic_all
            else -> when(place.icon_name) {
                "ic_home" -> R.drawable.ic_home
                "ic_work" -> R.drawable.ic_work
                "ic_default" -> R.drawable.ic_default
                else -> {
                    // This runs on every bind of such a row, so scrolling the place back into view
                    // reports it again; the row then shows ic_default.
                    onInvalidIcon(place) // Сообщаем о неизвестной иконке
                    R.drawable.ic_default
                }
            }
        }
        holder.binding.placeIcon.setImageResource(iconRes)

        holder.itemView.setOnClickListener { onPlaceClick(place) }
    }

    fun updateData(newPlaces: List<Place>) {
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize() = places.size
            override fun getNewListSize() = newPlaces.size
            override fun areItemsTheSame(oldPos: Int, newPos: Int) = places[oldPos].id == newPlaces[newPos].id
            // This relies on Place's equals, so a place whose id is unchanged but whose fields
            // differ is rebound.
            override fun areContentsTheSame(oldPos: Int, newPos: Int) = places[oldPos] == newPlaces[newPos]
        }
        // The diff is computed while places still holds the old list, because the callback reads
        // it as the old side; assigning first would compare the new list with itself.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        places = newPlaces
        diffResult.dispatchUpdatesTo(this)
    }

    inner class PlaceViewHolder(val binding: ItemPlaceBinding) : RecyclerView.ViewHolder(binding.root)
}
