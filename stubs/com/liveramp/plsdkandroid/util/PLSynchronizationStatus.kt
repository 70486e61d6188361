/* Stand-in for the Preference Link SDK (com.liveramp.plsdkandroid), which no registry serves. */
package com.liveramp.plsdkandroid.util

enum class PLSynchronizationStatus {
    FAILURE
}
