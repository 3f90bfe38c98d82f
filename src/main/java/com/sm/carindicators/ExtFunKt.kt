@file:JvmName("ExtFunKt")

package com.sm.carindicators

import android.content.res.TypedArray
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sm.carindicators.Adapter.ListItem

/*****Extension Function for context*****/
fun AppCompatActivity.loadbanner() {
    // Place holder for the banner ad.
    val adRequest = AdRequest.Builder().build()
    // The current layout must contain R.id.adView, otherwise this call throws.
    findViewById<AdView>(R.id.adView).loadAd(adRequest)

    //Load banner ad into layout
}

fun AppCompatActivity.no_banner() {
    //Remove admob view
    findViewById<AdView>(R.id.adView).visibility = View.GONE
}

fun AppCompatActivity.showToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/*****Parse data into List<Listitem>****/
fun AppCompatActivity.fillArrays(titleArray: Array<String>, titleArray2: Array<String>, imageArray: IntArray, imageArray_zamok: IntArray, colArray: IntArray, cat: Int): List<ListItem> {
    val list = mutableListOf<ListItem>()
    // Every other array must be at least as long as titleArray or this throws; extra entries are
    // ignored, and an empty titleArray gives an empty list.
    for (n in 0..titleArray.size - 1) {
        list.add(ListItem(imageArray[n], imageArray_zamok[n], titleArray[n], titleArray2[n], colArray[n], cat))
    }
    return list
}

/***** Take an array resource and turn it into a plain int array ****/
fun AppCompatActivity.getImageId(imageArrayId: Int): IntArray {
    val icons: TypedArray = resources.obtainTypedArray(imageArrayId)
    val iconIDs = IntArray(icons.length())

    for (i in iconIDs.indices) {
        // Entries that are not resource references become 0.
        iconIDs[i] = icons.getResourceId(i, 0)
    }
    // Recycled only after all ids are read, because the TypedArray cannot be used after recycle().
    icons.recycle()

    return iconIDs
}

/****Load advertise through INterstitialAd*****/
private var mInterstitialAd: InterstitialAd? = null
private var mAdIsLoading: Boolean = false
fun AppCompatActivity.loadAd() {
    // Create the InterstitialAdLoadCallback that is invoked when an interstitial is loaded or fails to load.
    val adLoadCallback: InterstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            mInterstitialAd = interstitialAd
            mAdIsLoading = false
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            // With no ad held, showInterstitial does nothing until a later load succeeds.
            mInterstitialAd = null
            mAdIsLoading = false
        }
    }

    val adRequest = AdRequest.Builder().build()

    InterstitialAd.load(this, AD_UNIT_ID, adRequest, adLoadCallback)
}


/*****showInterstitial****/
fun AppCompatActivity.showInterstitial() {

    // Show the ad if it's ready.
    if (mInterstitialAd != null) {

        // Attached before show() so that dismissing or failing the ad clears the shared reference.
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdShowedFullScreenContent() {
                //Not implemented
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                mInterstitialAd = null
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Don't forget to set the ad reference to null so you
                // don't show the ad a second time.
                mInterstitialAd = null

                // Reloads only after a dismissal; a failure to show leaves no ad until loadAd is
                // called again.
                loadAd()  //  Load Interstitial Ad for next time

            }
        }

    }

    // Does nothing when no ad has loaded.
    mInterstitialAd?.show(this)
}
