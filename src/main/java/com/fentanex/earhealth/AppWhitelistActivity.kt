/*
 * Shows the user-installed apps in a list, each with a switch, so the user can mark which ones are
 * allowed. The same manager instance is given to the adapter, so every switch change is written
 * straight to preferences while the list itself is loaded on a background thread.
 */
package com.fentanex.earhealth

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AppWhitelistActivity : AppCompatActivity() {
    private lateinit var whitelistManager: AppWhitelistManager
    private lateinit var adapter: AppWhitelistAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_whitelist)

        supportActionBar?.apply {
            title = "Aplicaciones permitidas"
            setDisplayHomeAsUpEnabled(true)
        }

        whitelistManager = AppWhitelistManager(this)
        adapter = AppWhitelistAdapter(whitelistManager)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Cargar datos en un hilo separado
        loadApps()
    }

    private fun loadApps() {
        // Cargar la lista de aplicaciones en un hilo separado
        Thread {
            val apps = whitelistManager.getInstalledApps()
            // Adapter updates must run on the main thread, so the loaded list is posted back there
            // before setApps is called.
            runOnUiThread {
                adapter.setApps(apps)
            }
        }.start()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar's up arrow behave like the back button.
        onBackPressed()
        return true
    }
}
