// Stand-in for Play Core's missing-splits check (MissingSplitsManagerFactory.create(ctx), obfuscated
// as b5.b_2.a(ctx), and disableAppIfMissingRequiredSplits(), obfuscated as a()). It does the real check:
// when the manifest marks splits as required (meta-data com.android.vending.splits.required) and names
// them (meta-data com.android.vending.splits, comma separated), every named split must be installed;
// if one is missing, the app's components are disabled and true is returned.
package b5

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

class b_2 private constructor(private val context: Context) {

    fun a(): Boolean {
        val pm = context.packageManager
        val info = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val meta = info.metaData ?: return false
        if (!meta.getBoolean("com.android.vending.splits.required", false)) return false
        val required = (meta.getString("com.android.vending.splits") ?: "")
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val installed = info.splitNames?.toSet() ?: emptySet()
        val missing = if (required.isEmpty()) installed.isEmpty() else !installed.containsAll(required)
        if (!missing) return false
        val packageInfo = pm.getPackageInfo(
            context.packageName,
            PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS or PackageManager.GET_PROVIDERS
        )
        val components = (packageInfo.activities.orEmpty().toList() + packageInfo.services.orEmpty() +
            packageInfo.receivers.orEmpty() + packageInfo.providers.orEmpty())
        for (component in components) {
            pm.setComponentEnabledSetting(
                ComponentName(context.packageName, component.name),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
        return true
    }

    companion object {
        fun a(context: Context): b_2 = b_2(context)
    }
}
