/*
 * Shows the PC's apps as cards in a RecyclerView. setApps replaces the whole list, and each bound
 * card shows its app's name and reports a tap with that app.
 */
package es.weldetix.pulsarphone.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import es.weldetix.pulsarphone.data.PcApp
import es.weldetix.pulsarphone.databinding.ItemPcAppBinding

/**
 * Grid of the PC's apps. A tap on a card hands its app to [onAppClick].
 */
class AppAdapter(private val onAppClick: (PcApp) -> Unit) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {

    private var apps: List<PcApp> = emptyList()

    class AppViewHolder(val binding: ItemPcAppBinding) : RecyclerView.ViewHolder(binding.root)

    fun setApps(newApps: List<PcApp>) {
        apps = newApps
        // Every card is rebound, because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder =
        AppViewHolder(ItemPcAppBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = apps.size

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        holder.binding.appName.text = app.name
        // The listener captures the app bound at this position, so a recycled view gets its new
        // app when it is rebound.
        holder.binding.root.setOnClickListener { onAppClick(app) }
    }
}
