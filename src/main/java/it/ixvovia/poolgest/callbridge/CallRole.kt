/*
 * Reports whether incoming calls can be detected: by holding the call-screening role, or through a
 * fallback that needs both READ_PHONE_STATE and READ_CALL_LOG. isDetectionActive is true when
 * either route holds.
 */
package it.ixvovia.poolgest.callbridge

import android.app.role.RoleManager
import android.content.Context

object CallRole {
    fun isActive(context: Context): Boolean {
        val manager = context.getSystemService(RoleManager::class.java)
        // If no RoleManager is available, the role counts as not held.
        return manager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
    }

    fun hasPhoneFallback(context: Context): Boolean {
        return context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    fun isDetectionActive(context: Context): Boolean = isActive(context) || hasPhoneFallback(context)
}
