/*
 * Shows one item's title, body text and image, all read from the launching Intent's "title",
 * "content", "color" and "image" extras. It reads the same "MyPref"/"carindicator" flag as
 * MainActivity. When the flag is unset it starts loading an interstitial and loads the banner;
 * otherwise it hides the banner. Tapping the image toasts the title, and pressing back first tries
 * to show the interstitial.
 */
package com.sm.carindicators

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class TextContentActivity : AppCompatActivity(),View.OnClickListener {
    companion object {
        private const val TAG = "Text_content_Activity"
    }
    private var activity: Activity? = null
    private var text_content: TextView? = null
    private var text_title: TextView? = null
    private var iContent: ImageView? = null

    private fun getPreferenceObject():SharedPreferences{
        return applicationContext.getSharedPreferences("MyPref", 0)
    }

    private fun getPurchaseValueFromPref():Boolean{
        var prefObject=getPreferenceObject()
        return prefObject.getBoolean("carindicator", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /****Transition animation coming right to left******/
        overridePendingTransition(R.anim.right_slide_in, R.anim.down_slide_out)
        activity = this
        setContentView(R.layout.text_content)
        text_content = findViewById(R.id.text_weaponsinfo)
        text_title = findViewById(R.id.tvTitle)
        this.supportActionBar!!.hide()
        iContent=findViewById(R.id.logo_info)
        iContent!!.setOnClickListener(this)
        // Must follow the three view lookups above, because it dereferences each of them with !!.
        reciveIntent()

        if(getPurchaseValueFromPref())
        {
            no_banner()
        }
        else    // Load add if not purchased the remove add item
        {
            // Loading is asynchronous. showInterstitial can only show the ad after onAdLoaded has
            // stored it, so a quick back press may show nothing.
            loadAd()
            loadbanner()

        }
    }

    private fun reciveIntent() {
         text_title!!.text= intent.getStringExtra("title")
        // Uses the design error color when no "color" extra is present. A missing "image" falls
        // back to R.drawable.akum.
        text_title!!.setTextColor( intent.getIntExtra("color", ContextCompat.getColor(this, R.color.design_default_color_error)))
        text_content!!.text= intent.getStringExtra("content")
        iContent!!.setImageResource(intent.getIntExtra("image", R.drawable.akum))

    }

    override fun onClick(v: View) {
        when (v.id) {
           R.id.logo_info ->{
               val text=text_title!!.text.toString()
               showToast(text)
           }
        }
    }

    override fun onBackPressed() {
        // Does nothing if no ad is loaded. The activity still finishes right after through
        // super.onBackPressed.
        showInterstitial()

        super.onBackPressed()
        overridePendingTransition(R.anim.up_in, R.anim.left_slide_out)

    }

}
