/*
 * Shows the device's total magnetic field strength, its latitude and longitude, a radar animation
 * and banner ads, and raises an alarm when the field is strong. Accelerometer readings are
 * smoothed into gravity, and each magnetometer reading is rotated with that gravity and reduced to
 * one magnitude that drives the screen's good or danger state. Location updates start in onCreate
 * and again when permissionUtils reports a grant. Sensors are registered in onCreate and onResume
 * and released in onPause and onStop, while the shared handler holds the ad-screen timer between
 * resume and pause.
 */
package ml.umng.emfdetector2.features

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.Sensor.TYPE_ACCELEROMETER
import android.hardware.Sensor.TYPE_MAGNETIC_FIELD
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import ml.umng.emfdetector2.R
import ml.umng.emfdetector2.app.utils.PermissionResultCallback
import ml.umng.emfdetector2.app.utils.PermissionUtils
import ml.umng.emfdetector2.app.utils.RadarView
import kotlin.math.pow
import kotlin.math.sqrt

class MainActivity : AppCompatActivity(), SensorEventListener, ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {
    private val tag = MainActivity::class.java.simpleName
    private lateinit var mAdView : AdView
    private lateinit var permissionUtils: PermissionUtils
    /**
     * Holds the permissions passed to checkPermission; onCreate adds only fine location, under
     * request code 1.
     */
    private var permissions = ArrayList<String>()

    override fun NeverAskAgain(request_code: Int) {
        Log.i("PERMISSION", "NEVER ASK AGAIN")
    }


    override fun PartialPermissionGranted(request_code: Int, granted_permissions: ArrayList<String>) {
        Log.i("PERMISSION PARTIALLY", "GRANTED")
    }

    override fun PermissionDenied(request_code: Int) {
        Log.i("PERMISSION", "DENIED")
    }

    override fun PermissionGranted(request_code: Int) {
        Log.i("PERMISSION", "GRANTED")
        // The isInitialized guard is needed because onCreate calls checkPermission before it
        // assigns mLocationManager. Only network and GPS providers present on the device are used,
        // with a 2 ms minimum interval and 5 m minimum distance.
        if (::mLocationManager.isInitialized) for (provider in mLocationManager.allProviders.intersect(listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)))
            mLocationManager.requestLocationUpdates(provider, 2, 5f, locationListener)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Request results go to permissionUtils, which reports back through the four callbacks
        // above; a grant also starts location updates.
        permissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    private lateinit var mSensorManager: SensorManager
    private lateinit var mLocationManager: LocationManager
    /**
     * Loaded in onCreate and released in onDestroy; onSensorChanged starts it only while muted is
     * false and it is not already playing.
     */
    private lateinit var mp: MediaPlayer
    /**
     * Muting only stops new starts; a sound that is already playing runs to its end.
     */
    private var muted = false
    /**
     * Shared by onResume and onPause so pausing can cancel the pending ad-screen launch.
     */
    private val handler = Handler()

    fun muteButtonClicked(view: View){
        muted = !muted
        // The button shows the accent color while muted and is transparent otherwise.
        view.setBackgroundColor(resources.getColor(if (muted) R.color.accent else R.color.transparent))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mp = MediaPlayer.create(applicationContext, R.raw.danger)

        findViewById<RadarView>(R.id.radarView).setShowCircles(true)
        findViewById<RadarView>(R.id.radarView).startAnimation()
        permissionUtils = PermissionUtils(this)
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionUtils.checkPermission(permissions, "Paranormal Detector needs your location data. Allow to access location.", 1)
        mSensorManager = this.getSystemService(SENSOR_SERVICE) as SensorManager
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)
        mLocationManager = this.getSystemService(LOCATION_SERVICE) as LocationManager
        // A SecurityException here means location permission is not yet granted; PermissionGranted
        // requests the same updates once it is.
        try {
            if (mLocationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2, 5f, locationListener)
            if (mLocationManager.allProviders.contains(LocationManager.GPS_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2, 5f, locationListener)
        } catch (ex: SecurityException) {
            Log.d(tag, "Security Exception, no location available")
        }
        // A separate Handler is used, so onPause does not clear this post and the process ends
        // 300000 ms (five minutes) after creation.
        Handler().postDelayed({
            System.exit(0)
        }, 300000)
    }


    override fun onDestroy() {
        super.onDestroy()
        mLocationManager.removeUpdates(locationListener)
        mp.release()
    }

    override fun onPause() {
        super.onPause()
       mSensorManager.unregisterListener(this)
       handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Each resume schedules one launch 90 s later; a pause before then cancels it through
        // removeCallbacksAndMessages.
        handler.postDelayed({
            startActivity(Intent(this, RnsnAdActivity::class.java))
        }, 90*1000)
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            val res = this@MainActivity.resources
            // Both fields use the same R.string.location format, one for latitude and one for
            // longitude.
            findViewById<TextView>(R.id.valLoc_lat).text = res.getString(R.string.location, location?.latitude)
            findViewById<TextView>(R.id.valLoc_lon).text = res.getString(R.string.location, location?.longitude)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        //ignore
    }

    /**
     * Weight kept from the old gravity value; each accelerometer sample adds 1 - alpha = 0.2 of
     * itself.
     */
    private val alpha: Float = 0.8F // for low pass filter

    /**
     * Starts at zeros and is updated only by accelerometer events, so early readings are small.
     * For example, a steady 9.81 on z gives 1.96 after one sample and 3.53 after two.
     */
    private val gravity: FloatArray = FloatArray(3)
    /**
     * Holds the latest raw magnetometer vector, overwritten on every magnetic event with no
     * filtering.
     */
    private val magnetic: FloatArray = FloatArray(3)

    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor
        val alphaSubstract: Float = 1F - alpha

        // Only a magnetometer event updates the display; accelerometer events just update gravity.
        if (sensor.type == TYPE_ACCELEROMETER) {
            gravity[0] = alpha * gravity[0] + alphaSubstract * event.values[0]
            gravity[1] = alpha * gravity[1] + alphaSubstract * event.values[1]
            gravity[2] = alpha * gravity[2] + alphaSubstract * event.values[2]
        } else if (sensor.type == TYPE_MAGNETIC_FIELD) {
            magnetic[0] = event.values[0]
            magnetic[1] = event.values[1]
            magnetic[2] = event.values[2]

            val rotation = FloatArray(9)
            val inclinationMatrix = FloatArray(9)

            // When it succeeds, rotation maps device axes to world axes. If gravity is still near
            // zero the call fails and leaves rotation as all zeros, so total comes out 0.
            SensorManager.getRotationMatrix(rotation, inclinationMatrix, gravity, magnetic)

            val newValues: FloatArray = FloatArray(3)

            // Multiplies the 3x3 row-major rotation matrix by the magnetic vector to get the field
            // in world coordinates.
            newValues[0] = rotation[0] * magnetic[0] + rotation[1] * magnetic[1] + rotation[2] * magnetic[2]
            newValues[1] = rotation[3] * magnetic[0] + rotation[4] * magnetic[1] + rotation[5] * magnetic[2]
            newValues[2] = rotation[6] * magnetic[0] + rotation[7] * magnetic[1] + rotation[8] * magnetic[2]

            // A rotation keeps vector length, so total equals the raw field magnitude. For
            // example, a field of (30, 40, 0) gives 50, below the 80 threshold.
            val total = sqrt(newValues[0].toDouble().pow(2) + newValues[1].toDouble().pow(2) + newValues[2].toDouble().pow(2)).toFloat()

            findViewById<TextView>(R.id.valMag_Total).text = resources.getString(R.string.magneticField, total)
            // Readings above 80 switch the text, ring, icon and radar to the danger state. A
            // reading of exactly 80 stays in the good state.
            if (total > 80){
                findViewById<TextView>(R.id.valMag_Total).setTextColor(resources.getColor(R.color.status_danger))
                findViewById<TextView>(R.id.valMag_Total_Unit).setTextColor(resources.getColor(R.color.status_danger))
                findViewById<ImageView>(R.id.status_ring).setImageResource(R.drawable.status_ring_danger)
                findViewById<ImageView>(R.id.status_danger_icon).visibility = View.VISIBLE
                findViewById<RadarView>(R.id.radarView).setColor(Color.RED)
                if(!muted && !mp.isPlaying){
                    mp.start()
                }
            }
            else {
                // Only the visuals are reset here; a sound that is already playing is not stopped.
                findViewById<ImageView>(R.id.status_danger_icon).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.status_ring).setImageResource(R.drawable.status_ring_good)
                findViewById<TextView>(R.id.valMag_Total).setTextColor(resources.getColor(R.color.status_good))
                findViewById<TextView>(R.id.valMag_Total_Unit).setTextColor(resources.getColor(R.color.status_good))
                findViewById<RadarView>(R.id.radarView).setColor(Color.GREEN)
            }

        }
    }

    override fun onStop() {
        super.onStop()
        // Unregisters again, as onPause does, so sensor events stop whenever the activity is not
        // visible.
        mSensorManager.unregisterListener(this)
    }
}
