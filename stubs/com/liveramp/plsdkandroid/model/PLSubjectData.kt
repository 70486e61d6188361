/* Stand-in for the Preference Link SDK (com.liveramp.plsdkandroid), which no registry serves. */
package com.liveramp.plsdkandroid.model

/** The subject of a Preference Link sync. */
class PLSubjectData
