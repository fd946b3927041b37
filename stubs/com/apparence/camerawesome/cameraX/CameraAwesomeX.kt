// Stand-in for the camera plugin: the chosen filter matrix, EXIF preferences and the last known location.
package com.apparence.camerawesome.cameraX

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

class CameraAwesomeX(private val context: Context) {
    class ExifPreferences(var saveGPSLocation: Boolean = false)

    var colorMatrix: List<Double>? = null
    val noneFilter = List(20) { if (it % 6 == 0) 1.0 else 0.0 } // identity 4x5 matrix
    val exifPreferences = ExifPreferences()

    @SuppressLint("MissingPermission")
    fun retrieveLocation(callback: (Location?) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        callback(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
    }
}
