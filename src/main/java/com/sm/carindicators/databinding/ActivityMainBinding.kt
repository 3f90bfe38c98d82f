package com.sm.carindicators.databinding

import android.view.LayoutInflater
import android.view.View
import com.sm.carindicators.R

/**
 * View binding of R.layout.activity_main, as the build's view binding would generate it.
 */
class ActivityMainBinding private constructor(val root: View) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
