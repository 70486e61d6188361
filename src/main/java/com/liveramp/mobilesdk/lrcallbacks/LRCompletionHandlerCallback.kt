/*
 * Single-method callbacks for asynchronous results. Each receives a success flag, a configuration,
 * a vendor list or sync data, together with an optional Error. Being fun interfaces, they can be
 * passed as Kotlin lambdas.
 */
package com.liveramp.mobilesdk.lrcallbacks

import com.liveramp.mobilesdk.Error
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import com.liveramp.plsdkandroid.model.PLSubjectData
import com.liveramp.plsdkandroid.util.PLSynchronizationStatus

fun interface LRCompletionHandlerCallback {
    fun invoke(success: Boolean, error: Error?)
}

fun interface LRConfigurationCallback {
    fun invoke(configuration: Configuration?, error: Error?)
}

fun interface LRGlobalVendorListCallback {
    fun invoke(vendorList: VendorList?, error: Error?)
}

fun interface LRPLSyncCallback {
    fun invoke(plSubjectData: PLSubjectData?, plSynchronizationStatus: PLSynchronizationStatus, error: Error?)
}
