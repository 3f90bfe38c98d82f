/*
 * Builds the main screen: it inflates the view binding, hides the action bar, animates a floating
 * button that opens PurchaseActivity, and fills a RecyclerView with ListItem entries through
 * IndicatorAdapter. The "carindicator" flag in the "MyPref" shared preferences decides two things:
 * whether the banner is loaded or hidden, and which lock-icon array is paired with the items.
 * Leaving the screen with back takes a second press within two seconds.
 */
package com.sm.carindicators

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.sm.carindicators.Adapter.IndicatorAdapter
import com.sm.carindicators.Adapter.ListItem
import com.sm.carindicators.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    lateinit var  binding:ActivityMainBinding
    var adapter: IndicatorAdapter? = null
    private var doubleBackToExitPressedOnce=false

    /**
     * Mode 0 is Context.MODE_PRIVATE. TextContentActivity reads the same file and key, so both
     * screens see the same purchase state.
     */
    private fun getPreferenceObject():SharedPreferences{
        return applicationContext.getSharedPreferences("MyPref", 0)
    }

    private fun getPurchaseValueFromPref():Boolean{
        var prefObject=getPreferenceObject()
        // Returns false when the key was never written, so a fresh install takes the banner and
        // icon_zamok branch.
        return prefObject.getBoolean("carindicator", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         binding=ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        /*****

        Remove action bar
         ****/
        this.supportActionBar!!.hide()

        /*****
        Animate the floating button
         ****/
        init()

        findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener { view ->
            val intent =  Intent(this,PurchaseActivity::class.java)

            startActivity(intent)
            Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        }

        val rcView = findViewById<RecyclerView>(R.id.rcView)
        val listOfArrays = arrayListOf<ListItem>()

        // Both branches pass the same title, image and color arrays and category 0. Only the
        // lock-icon array and the banner handling differ. fillArrays indexes every array by
        // position in title_all_indicators, so the other four arrays must be at least as long.
        if (getPurchaseValueFromPref())
        {
            listOfArrays.addAll(fillArrays(resources.getStringArray(R.array.title_all_indicators), resources.getStringArray(R.array.title_all_indicators2), getImageId(R.array.image_indicators_array), getImageId(R.array.icon_no_zamok), resources.getIntArray(R.array.colors_all_indicators), 0))
            no_banner()     //Remove banner view
        }
        else
        {
            loadbanner()

            listOfArrays.addAll(fillArrays(resources.getStringArray(R.array.title_all_indicators), resources.getStringArray(R.array.title_all_indicators2), getImageId(R.array.image_indicators_array), getImageId(R.array.icon_zamok), resources.getIntArray(R.array.colors_all_indicators), 0))

        }

        rcView.hasFixedSize()
        rcView.layoutManager = LinearLayoutManager(this)
        // The adapter receives this activity along with the built list.
        adapter = IndicatorAdapter(listOfArrays, this)
        rcView.adapter = adapter
    }

    /**
     * Must run after setContentView, since it looks up the floating button in the inflated layout.
     */
    private fun init() {
        //Adds animation to floating button
        val anim = AnimationUtils.loadAnimation(applicationContext,
                R.anim.ads_anim)
        findViewById<View>(R.id.floatingActionButton).startAnimation(anim)
    }

    override fun onBackPressed() {
        // The flag is only true within two seconds of a previous press, so only that second press
        // reaches the default back handling.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        doubleBackToExitPressedOnce = true
        showToast(getString(R.string.back_not))

        // Posts to the main thread's looper; after 2000 ms the flag clears and the next press
        // again shows the toast.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }
}
