package com.lanlerix.start

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.lanlerix.app.MainActivity
import expo.modules.ExpoReactHost
import expo.modules.kotlin.Promise
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import sitedevices.SiteDevices

/**
 * The app's start on the JVM: `main(devicesFile, callsFile)` boots MainApplication and MainActivity
 * under Robolectric beside the stand-in devices, joins the site Wi-Fi, then plays the app's
 * JavaScript side, one `Module.function [JSON arguments]` line of the calls file at a time, and
 * prints each call with its settled value, or its rejection's code and message.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    SiteDevices(File(System.getProperty("devices"))).use { devices ->
      val host = host(boot(devices.settings.optJSONObject("wifi") ?: JSONObject()).get())
      File(System.getProperty("calls")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { text ->
        // A permit's expiry is written `now+N`: N seconds from the moment the call is made.
        val line = text.replace(Regex("now\\+(\\d+)")) { "%.3f".format(System.currentTimeMillis() / 1000.0 + it.groupValues[1].toInt()) }
        val (module, function) = line.substringBefore(' ').split('.')
        val arguments = plain(JSONArray(line.substringAfter(' ', "[]"))) as List<*>
        val settled = settle { host.call(module, function, arguments, it) }
        val output = JSONObject().put("call", line)
        if (settled.code == null) output.put("value", JSONObject.wrap(settled.value) ?: JSONObject.NULL)
        else output.put("code", settled.code).put("message", settled.message)
        println(output)
      }
    }
  }

  class Settled(val value: Any?, val code: String?, val message: String?)

  companion object {
    /** Starts MainActivity (and so MainApplication), resumed, on the site Wi-Fi of the settings. */
    fun boot(wifi: JSONObject): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also {
      join(it.get(), wifi.optString("ip", "10.77.0.1"), wifi.optInt("prefix", 24), wifi.optString("ssid", "Site"))
    }

    /** The Expo host that the application built, where the modules live. */
    fun host(activity: Activity) = (activity.application as ReactApplication).reactHost as ExpoReactHost

    /** Sets the phone's only network to Wi-Fi with this address, prefix and SSID. */
    fun join(context: Context, ip: String, prefix: Int, ssid: String) {
      val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
      connectivity.clearAllNetworks()
      val network = ShadowNetwork.newInstance(100)
      connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
      connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
      connectivity.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(ip), prefix)) })
      val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
      shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /** Calls through a Promise and waits for it to settle while Android's main looper runs. */
    fun settle(call: (Promise) -> Unit): Settled {
      val result = CompletableFuture<Settled>()
      call(object : Promise {
        override fun resolve(value: Any?) { result.complete(Settled(value, null, null)) }

        override fun reject(code: String, message: String?, cause: Throwable?) { result.complete(Settled(null, code, message)) }
      })
      val deadline = System.nanoTime() + 60_000_000_000
      while (!result.isDone && System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
      }
      return result.getNow(Settled(null, "UNSETTLED", "The call did not settle within a minute."))
    }

    /** JSON arguments as the Expo runtime hands them to Kotlin: plain lists, maps and values. */
    fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      else -> value
    }

    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("devices", args[0])
      System.setProperty("calls", args[1])
      val result = JUnitCore().run(Start::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
