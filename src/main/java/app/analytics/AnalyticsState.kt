package app.analytics

import android.os.Bundle
import app.deviceinfo.DeviceUtils
import app.core.App
import app.log.LogPriority
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sends events and user properties to Firebase Analytics, queueing them until analytics
 * has been initialized.
 */
 class AnalyticsState {

  companion object {
    /**
     * The analytics instance, null while analytics is not initialized or disabled.
     */
    private var analytics: FirebaseAnalytics? = null

    /**
     * A list that will contain events that are logged before the analytics instance has been
     * created.
     */
    private val pendingEvents: MutableList<Pair<String, Bundle>> = CopyOnWriteArrayList()

    /**
     * A map that will contain the user properties that are set before the analytics instance
     * has been created.
     */
    private val pendingUserProperties: MutableMap<String, String> = ConcurrentHashMap()

    private fun logInfo(message: String) = Logging.logMessage(LogPriority.INFO, "Analytics", message)
    private fun logWarn(message: String) = Logging.logMessage(LogPriority.WARN, "Analytics", message)

    /**
     * Sends all queued events and clears the queue.
     *
     * @param targetAnalytics The analytics instance that receives the events.
     */
    private fun flushPendingEvents(targetAnalytics: FirebaseAnalytics) {
      // The copy-on-write iterator walks a snapshot, so events are sent in queue order and adds
      // during the loop don't disturb it.
      pendingEvents.forEach { singleEvent ->
        targetAnalytics.logEvent(singleEvent.first, singleEvent.second)
      }
      pendingEvents.clear()
    }

    /**
     * Sends all queued user properties and clears the queue.
     *
     * @param targetAnalytics The analytics instance that receives the user properties.
     */
    private fun flushPendingProperties(targetAnalytics: FirebaseAnalytics) {
      // The map is keyed by name, so only the last value set for each property before init is
      // sent.
      pendingUserProperties.entries.forEach { (name, value) ->
        targetAnalytics.setUserProperty(name, value)
      }
      pendingUserProperties.clear()
    }

    /**
     * Enables or disables analytics collection.
     *
     * @param withLogging A boolean to enable or disable analytics logging.
     */
    fun init2(withLogging: Boolean) {
      // Collection is set on the provider's instance even when disabling, not only when enabling.
      FirebaseAnalytics.getInstance(App.getInstance()).setAnalyticsCollectionEnabled(withLogging)
      // Get new Analytics instance.
      val current = if (withLogging) FirebaseAnalytics.getInstance(App.getInstance()) else null
      // With logging off this is null, so later events and properties queue instead of being sent.
      analytics = current
      logInfo("init(loggingAble:$withLogging) instance[${current}] ${DeviceUtils.debugInfo()}")

      // Queues are flushed only when logging is on. After init2(false) they stay queued for a
      // later init2(true).
      current?.let {
        // Send pending analytics data if there is any.
        flushPendingEvents(it)
        flushPendingProperties(it)
      }
    }

    /**
     * Sends an event to firebase analytics. If analytics is not initialized yet, queues the event
     * until it is.
     *
     * @param eventName An identifier of the event.
     * @param params A map containing any additional information that needs to be sent
     * along with the event.
     */
    fun logEvent(eventName: String, params: Map<String, String>) {
      // Every value is stored as a string. An empty map gives an empty bundle.
      val bundle = Bundle()

      // fill the params if any
      params.forEach { (k, v) -> bundle.putString(k, v) }

      // The field is read once, so the null check and the call use the same instance.
      analytics.let { current ->
        if (current != null) {
          current.logEvent(eventName, bundle)
        } else {
          // if not yet ready put them in a queue with name and params as the Bundle
          pendingEvents.add(Pair(eventName, bundle))
          // The count includes every event queued so far. No size limit is applied before
          // init2(true).
          logWarn("Analytics Not Ready. Event[${pendingEvents.size}]: $eventName $params")
        }
      }
    }

    /**
     * Set user property. If analytics is not initialized yet, queues the property until it is.
     *
     * @param group An identifier of the property.
     * @param property The property's value.
     */
    fun setUserProperty(group: String, property: String) {
      // Like logEvent, but a repeated name overwrites its queued value.
      analytics.let { current ->
        if (current != null) {
          current.setUserProperty(group, property)
        } else {
          // if not yet ready put them in a queue with property and value
          pendingUserProperties[group] = property
          logWarn("Analytics Not Ready. UserProperty[${pendingUserProperties.size}]: $group=$property")
        }
      }
    }
  }
}
