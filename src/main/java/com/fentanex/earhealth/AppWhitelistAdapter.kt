/*
 * Binds AppInfo rows to list items showing icon, label, package name and a switch. The switch
 * state is read from the manager on every bind instead of from AppInfo.isWhitelisted. Toggling a
 * switch writes to the manager at once. setApps replaces the whole list and redraws every row.
 */
package com.fentanex.earhealth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial

class AppWhitelistAdapter(
    private val whitelistManager: AppWhitelistManager
) : RecyclerView.Adapter<AppWhitelistAdapter.ViewHolder>() {

    private var appList: List<AppInfo> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app_whitelist, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = appList[position]
        
        holder.appIcon.setImageDrawable(app.icon)
        holder.appName.text = app.appName
        holder.packageName.text = app.packageName
        
        // Recycled holders still carry the previous row's listener, so it is cleared first to stop
        // the programmatic isChecked below from writing to the old app's entry.
        holder.appSwitch.setOnCheckedChangeListener(null)
        holder.appSwitch.isChecked = whitelistManager.isAppWhitelisted(app.packageName)
        
        // The lambda captures this row's app, so a toggle updates the package that is currently
        // bound to the holder.
        holder.appSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                whitelistManager.addToWhitelist(app.packageName)
            } else {
                whitelistManager.removeFromWhitelist(app.packageName)
            }
        }
    }

    override fun getItemCount(): Int = appList.size

    fun setApps(apps: List<AppInfo>) {
        appList = apps
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appIcon: ImageView = view.findViewById(R.id.appIcon)
        val appName: TextView = view.findViewById(R.id.appName)
        val packageName: TextView = view.findViewById(R.id.packageName)
        val appSwitch: SwitchMaterial = view.findViewById(R.id.appSwitch)
    }
}
