/*
 * Binds a stored sticker pack to a list row, showing its name and publisher and loading its tray
 * icon with Glide from filesDir/identifier/trayImageFile. That is the same folder layout the
 * importer writes.
 */
package com.solmerel.your.whatsappsticker

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.solmerel.your.whatsappsticker.whatsapp.StickerPack
import java.io.File

class StickerPackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setPack(stickerPack: StickerPack) {
        itemView.apply {
            val context = itemView.context
            findViewById<TextView>(R.id.status).text = stickerPack.publisher
            findViewById<TextView>(R.id.packName).text = stickerPack.name
            // If this file is missing, the placeholder drawable set below stays in the image view.
            val pathToTray = context.filesDir.path + "/" + stickerPack.identifier + "/" + stickerPack.trayImageFile
            val imageView = findViewById<ImageView>(R.id.packIcon)
            Glide.with(context).load(File(pathToTray)).apply(
                RequestOptions()
                    .placeholder(R.drawable.twotone_add_photo_alternate_black_24)
            ).into(imageView)
        }
    }

}
