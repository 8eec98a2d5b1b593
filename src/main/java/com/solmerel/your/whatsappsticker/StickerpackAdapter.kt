/*
 * Binds a mixed list of sticker packs and a trailing add entry to a RecyclerView. The view type
 * comes from the runtime type of each entry. Pack rows get a StickerPackViewHolder that setPack
 * fills, and every other entry gets a bare holder for the add layout. The click handler is
 * attached once, when the holder is created, and it forwards to whichever callback is registered
 * at tap time, so callbacks may be set after the adapter is attached. The adapter reads the
 * caller's list directly, so the caller must notify it after changing that list.
 */
package com.solmerel.your.whatsappsticker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solmerel.your.whatsappsticker.whatsapp.StickerPack

/**
 * Shows the StickerPack entries of items as pack rows and any other entry (the trailing
 * "add_stickerpack" string) as the add row.
 */
class StickerpackAdapter(private val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_PACK = 0
        private const val TYPE_ADD = 1
    }

    /**
     * Both callbacks are optional; while one is unset, taps on rows of its kind do nothing.
     */
    private var onStickerPackClick: ((View, StickerPack) -> Unit)? = null
    private var onAddStickerPackClick: ((View) -> Unit)? = null

    fun setOnStickerPackClickListener(listener: (View, StickerPack) -> Unit) {
        onStickerPackClick = listener
    }

    fun setOnAddStickerPackClickListener(listener: (View) -> Unit) {
        onAddStickerPackClick = listener
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position] is StickerPack) TYPE_PACK else TYPE_ADD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder = if (viewType == TYPE_PACK) {
            StickerPackViewHolder(inflater.inflate(R.layout.item_stickerpack, parent, false))
        } else {
            // The holder is an anonymous subclass because RecyclerView.ViewHolder is abstract, and
            // the add row needs no fields of its own.
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_add_stickerpack, parent, false)) {}
        }
        // The item is read at click time, so the listener stays right after inserts.
        holder.itemView.setOnClickListener { view ->
            val position = holder.adapterPosition
            // NO_POSITION shows up while a holder is being removed, or before layout has caught up
            // with a change; the tap is dropped in that case.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = items[position]
            if (item is StickerPack) onStickerPackClick?.invoke(view, item) else onAddStickerPackClick?.invoke(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Only pack rows are bound; the add row is shown exactly as it was inflated.
        if (holder is StickerPackViewHolder && item is StickerPack) holder.setPack(item)
    }
}
