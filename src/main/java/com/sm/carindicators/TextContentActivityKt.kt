/*
 * Holds the ad unit identifier that loadAd passes to InterstitialAd.load.
 */
@file:JvmName("TextContentActivityKt")

package com.sm.carindicators

const val AD_UNIT_ID="ca-app-pub-0000000000000000/0000000000"
