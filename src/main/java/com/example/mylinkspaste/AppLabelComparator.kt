/*
 * Sorts resolved app entries alphabetically by their visible label, ignoring case, using the
 * PackageManager given at construction.
 */
package com.example.mylinkspaste

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

class AppLabelComparator(private val pm: PackageManager) : Comparator<ResolveInfo> {
    override fun compare(o1: ResolveInfo, o2: ResolveInfo): Int {
        // Labels are loaded again on every comparison; lowercase() works the same in any locale.
        val label1 = o1.loadLabel(pm).toString().lowercase()
        val label2 = o2.loadLabel(pm).toString().lowercase()
        return label1.compareTo(label2)
    }
}
