/*
 * Makes PlayerActivity the default HOME activity. isDefault checks which package the resolver
 * would pick for a HOME intent. ensureDefault returns early if that is already this package.
 * Otherwise it clears preferred activities of other HOME-capable packages, registers a preferred
 * HOME filter for PlayerActivity, and then re-checks with isDefault. Any exception is logged and
 * reported as false.
 */
package com.evvirix.adnavplayer.lite

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log

/**
 * Делает приложение лаунчером (HOME) по умолчанию: снимает preferred-HOME у других пакетов
 * и ставит свою activity.
 */
object HomeLauncher {
    private const val TAG = "LiteHome"

    private fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    fun isDefault(context: Context): Boolean {
        // MATCH_DEFAULT_ONLY limits resolution to activities declaring CATEGORY_DEFAULT; if no
        // single default exists the resolver's own chooser is returned, whose package differs, so
        // the result is false.
        val resolved = context.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
        return resolved?.activityInfo?.packageName == context.packageName
    }

    /** true = после настройки наша activity выбирается resolver'ом как HOME. */
    fun ensureDefault(context: Context): Boolean {
        if (isDefault(context)) return true
        return try {
            val pm = context.packageManager
            val candidates = pm.queryIntentActivities(homeIntent(), 0)
            // Without any HOME-capable activity, nothing is changed.
            if (candidates.isEmpty()) return false

            // Снимаем предпочтения у других пакетов.
            candidates.map { it.activityInfo.packageName }
                .distinct()
                .forEach { if (it != context.packageName) pm.clearPackagePreferredActivities(it) }

            // Every candidate component goes into the set, because addPreferredActivity expects
            // the full set the preference is chosen from.
            val set = candidates.map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
                .toTypedArray()
            // The highest match quality among the candidates is used for the new preference.
            val best = candidates.maxOf { it.match }
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                // CATEGORY_DEFAULT is added so the preference applies to the MATCH_DEFAULT_ONLY
                // lookup in isDefault.
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            pm.addPreferredActivity(filter, best, set, ComponentName(context, PlayerActivity::class.java))
            // The result is re-checked rather than assumed, since the call can return without the
            // preference taking effect.
            val ok = isDefault(context)
            Log.i(TAG, "set as HOME: $ok (candidates ${set.size})")
            ok
        } catch (e: Exception) {
            Log.w(TAG, "cannot set HOME: ${e.message}")
            false
        }
    }
}
