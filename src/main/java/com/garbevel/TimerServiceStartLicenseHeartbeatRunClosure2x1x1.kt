/*
 * Adapts LicenseManager.sendHeartbeat into a suspend lambda over a CoroutineScope, which it
 * ignores, and returns the call's Boolean.
 */
package com.garbevel

import kotlinx.coroutines.CoroutineScope

internal class TimerServiceStartLicenseHeartbeatRunClosure2x1x1(private val mgr: LicenseManager):suspend (CoroutineScope)->Boolean{override suspend fun invoke(scope: CoroutineScope): Boolean=mgr.sendHeartbeat()}
