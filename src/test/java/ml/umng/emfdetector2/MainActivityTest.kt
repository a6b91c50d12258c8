/*
 * Robolectric tests that launch MainActivity on a simulated device and check it through its views,
 * logs, sensor listeners and started activities. Each test calls launch first, which adds both
 * sensors, gives every media source a length and sets activity. field then feeds a level reading
 * to the activity's listener. The other helpers read back the shown total, colours, ring, icon,
 * alarm player and last log line, so a test can check the state that one reading produces.
 */
package ml.umng.emfdetector2

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.hardware.*
import android.location.*
import android.media.MediaPlayer
import android.support.v7.app.AlertDialog
import android.view.*
import android.widget.*
import com.google.android.gms.ads.AdView
import ml.umng.emfdetector2.app.utils.RadarView
import ml.umng.emfdetector2.features.MainActivity
import ml.umng.emfdetector2.features.RnsnAdActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)
    /**
     * Set only by launch, so any helper used before launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /** The start, on a device with both sensors and audio. */
    private fun launch() = run {
        // Both sensors are added before the activity is built, so it finds them when it registers
        // its listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // Every data source is reported as 500 ms long with no preparation delay, so the alarm
        // player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // setup runs create, start, postCreate, resume and visible; the controller is returned so
        // tests can pause, resume or destroy later.
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup().also { activity = it.get() }
    }

    /** A level device: gravity along z, the field (x, y, 0). */
    private fun field(x: Float, y: Float) {
        // Gravity only on z means the device lies flat, and the field has no z part, so the total
        // comes from x and y alone.
        for ((type, values) in mapOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.8f), Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf(x, y, 0f)))
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)).setValues(values).build())
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    /**
     * The alarm player is read by reflection from MainActivity's private field mp.
     */
    private fun alarm() = MainActivity::class.java.getDeclaredField("mp").apply { isAccessible = true }.get(activity) as MediaPlayer

    /**
     * All five checks must agree on one state: good colour, good ring and hidden icon, or danger
     * colour, danger ring and visible icon.
     */
    private fun assertState(total: String, danger: Boolean) {
        val color = activity.getColor(if (danger) R.color.status_danger else R.color.status_good)
        assertEquals(total, view<TextView>(R.id.valMag_Total).text.toString())
        assertEquals(color, view<TextView>(R.id.valMag_Total).currentTextColor)
        assertEquals(color, view<TextView>(R.id.valMag_Total_Unit).currentTextColor)
        assertEquals(if (danger) R.drawable.status_ring_danger else R.drawable.status_ring_good, shadowOf(view<ImageView>(R.id.status_ring).drawable).createdFromResId)
        assertEquals(if (danger) View.VISIBLE else View.INVISIBLE, view<View>(R.id.status_danger_icon).visibility)
    }

    /**
     * Gives the newest message for the tag; last() throws if nothing was logged under it.
     */
    private fun log(tag: String) = ShadowLog.getLogsForTag(tag).last().msg

    @Test
    fun start() {
        launch()
        assertEquals(MainActivity::class.java.name, activity.intent.component!!.className)
        for (id in intArrayOf(R.id.adView, R.id.radarView, R.id.status_ring, R.id.valMag_Total, R.id.valMag_Total_Unit, R.id.valLoc_lat, R.id.valLoc_lon))
            assertTrue(view<View>(id).isShown)
        // With nothing granted, launch requests fine location alone.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun fieldReadingShowsGoodAndDangerStates() {
        val controller = launch()
        // sqrt(48² + 60²) = sqrt(5904) ≈ 76.84, shown as 76.8 with one decimal and still good.
        field(48f, 60f)
        assertState("76.8", false)
        // sqrt(48² + 66²) = sqrt(6660) ≈ 81.61 gives 81.6 and danger, so the limit lies between
        // 76.8 and 81.6.
        field(48f, 66f)
        assertState("81.6", true)
        assertTrue(alarm().isPlaying)
        // sqrt(30² + 40²) = 50.0, which is good again.
        field(30f, 40f)
        assertState("50.0", false)
        // Pausing must unregister the activity from every sensor, and resuming registers it again
        // for the magnetometer.
        controller.pause()
        assertFalse(shadowOf(sensors).hasListener(activity))
        controller.resume()
        assertTrue(shadowOf(sensors).hasListener(activity, sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)))
    }

    @Test
    fun muteTogglesAndSilencesTheAlarm() {
        launch()
        // The mute button is found as the only touchable Button, so adding another Button would
        // break this lookup.
        val button = activity.window.decorView.touchables.filterIsInstance<Button>().single()
        button.performClick()
        assertEquals(activity.getColor(R.color.accent), (button.background as ColorDrawable).color)
        // sqrt(60² + 80²) = 100 is danger, yet while muted the alarm must stay silent.
        field(60f, 80f)
        assertFalse(alarm().isPlaying)
        button.performClick()
        // A second click unmutes and clears the background to transparent.
        assertEquals(Color.TRANSPARENT, (button.background as ColorDrawable).color)
    }

    @Test
    fun grantedLocationAsksNothingAndShowsUpdates() {
        // Granted before launch, so no request is made and the activity logs GRANTED.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val controller = launch()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals("GRANTED", log("PERMISSION"))
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.137; longitude = 11.575 }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.simulateLocation(location)
        // The location is delivered on the main looper, which must be idled before the text
        // changes.
        ShadowLooper.idleMainLooper()
        // Coordinates are shown with five decimals.
        assertEquals("48.13700", view<TextView>(R.id.valLoc_lat).text.toString())
        assertEquals("11.57500", view<TextView>(R.id.valLoc_lon).text.toString())
        // Destroying must remove every location listener.
        controller.destroy()
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }

    @Test
    fun permissionResultsReachTheirCallbacks() {
        launch()
        // Pairs the first grants.size of fine and coarse location with grants, always under
        // request code 1; no arguments give empty arrays.
        fun result(vararg grants: Int) =
            activity.onRequestPermissionsResult(1, listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).take(grants.size).toTypedArray(), grants)
        result(PERMISSION_GRANTED)
        assertEquals("GRANTED", log("PERMISSION"))
        // One of two is granted, so the partial callback runs with coarse location only.
        result(PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals("GRANTED", log("PERMISSION PARTIALLY"))
        // A denial with no rationale flag set is taken as never ask again.
        result(PERMISSION_DENIED)
        assertEquals("NEVER ASK AGAIN", log("PERMISSION"))
        // With the rationale flag set, the same denial counts as an ordinary denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        result(PERMISSION_DENIED)
        assertEquals("DENIED", log("PERMISSION"))
        // Empty arrays reach no callback, so the last log line is still DENIED.
        result()
        assertEquals("DENIED", log("PERMISSION"))
    }

    @Test
    fun rationaleDialogRequestsOnOk() {
        // With the rationale flag set before launch, the request waits behind the dialog until OK.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        launch()
        assertNull(shadowOf(activity).lastRequestedPermission)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Paranormal Detector needs your location data. Allow to access location.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Idling lets the click's request run before it is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun radarTurnsInItsColour() {
        launch()
        val radar = view<RadarView>(R.id.radarView)
        // Draws the current radar state into a fresh bitmap the size of the view.
        fun frame() = Bitmap.createBitmap(radar.width, radar.height, Bitmap.Config.ARGB_8888).also { radar.draw(Canvas(it)) }
        // On the second circle, above the centre.
        fun circle(frame: Bitmap) = frame.getPixel(radar.width / 2, radar.height / 2 - (radar.height / 2 - 4) / 2)
        // The sample point takes the radius as height/2 − 4 and the second ring at half of it. A
        // 400-pixel-high view gives y = 200 − 98 = 102. Before any reading the rings are green.
        assertEquals(Color.GREEN, circle(frame()))
        field(60f, 80f)
        val first = frame()
        // A danger reading redraws the rings in red.
        assertEquals(Color.RED, circle(first))
        // Two frames differ because the sweep line moves between draws.
        assertFalse(first.sameAs(frame()))
    }

    @Test
    fun adScreenOpensNinetySecondsAfterResume() {
        launch()
        shadowOf(activity).clearNextStartedActivities()
        // Nothing has started at 89 s; two more seconds pass the 90 s mark, so the ad screen
        // starts.
        ShadowLooper.idleMainLooper(89, SECONDS)
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowLooper.idleMainLooper(2, SECONDS)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RnsnAdActivity::class.java.name, intent.component!!.className)
        val ad = Robolectric.buildActivity(RnsnAdActivity::class.java, intent).setup().get()
        // The ad screen's content root is the AdView itself.
        assertTrue(ad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is AdView)
    }
}
