// Stand-in for the part of the com.hrm.latex renderer library that is not served: its log helper.
package com.hrm.latex.base.log

import android.util.Log

object HLog {
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
