/*
 * Reads the package manager of the shared ObjectFactory.context, both to list the activities that
 * resolve an intent and to get a package's long version code.
 */
package utils

import android.content.Intent
import android.content.pm.ResolveInfo
import core.ObjectFactory

object PackageUtils {
    fun queryIntentActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        ObjectFactory.context.packageManager.queryIntentActivities(intent, 0)

    fun getVersionCode(objectFactory: ObjectFactory, packageName: String): Long =
        ObjectFactory.context.packageManager.getPackageInfo(packageName, 0).longVersionCode
}
