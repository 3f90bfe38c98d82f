/*
 * Drives MainActivity and TextContentActivity under Robolectric and checks them against the title,
 * text and colour arrays in resources. The list shows one row per title, and rows from index 101
 * on stay locked until the boolean "carindicator" in the "MyPref" preferences is true. Tapping an
 * open row starts the detail screen with that row's data, and back needs a double press to leave.
 * Each helper builds an activity and then drains the main looper, so posted work has run before
 * any view is read.
 */
package com.sm.carindicators

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ListScreenTest {
    /**
     * The three arrays line up by index: row i uses titles[i], texts[i] and colors[i], as the
     * intent extras checked below show.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val titles = app.resources.getStringArray(R.array.title_all_indicators)
    private val texts = app.resources.getStringArray(R.array.title_all_indicators2)
    private val colors = app.resources.getIntArray(R.array.colors_all_indicators)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * commit writes synchronously, so the flag is already stored when the activity is built and
     * reads it.
     */
    private fun start(purchased: Boolean = false): MainActivity {
        if (purchased) app.getSharedPreferences("MyPref", 0).edit().putBoolean("carindicator", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * RecyclerView binds holders only near the visible range, so it scrolls and lays out first;
     * the !! fails the test if the position still has no bound holder, for example past the item
     * count.
     */
    private fun row(activity: MainActivity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.rcView)
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * createdFromResId gives the resource id the drawable was loaded from, so it can be compared
     * with R.drawable ids.
     */
    private fun shownResId(row: View, id: Int) = shadowOf(row.findViewById<ImageView>(id).drawable).createdFromResId

    private fun detail(intent: Intent) = Robolectric.buildActivity(TextContentActivity::class.java, intent).setup().get()

    @Test
    fun startShowsEveryIndicatorLockedFrom101AndLoadsTheBanner() {
        val created = Robolectric.buildActivity(MainActivity::class.java).create()
        // The pulse ends at the first draw here, so it is looked at before the screen shows.
        assertNotNull(created.get().findViewById<View>(R.id.floatingActionButton).animation)
        val activity = created.start().resume().visible().get()
        idle()
        assertEquals(titles.size, activity.findViewById<RecyclerView>(R.id.rcView).adapter!!.itemCount)
        assertFalse(activity.supportActionBar!!.isShowing)
        val first = row(activity, 0)
        val title = first.findViewById<TextView>(R.id.textIndicator)
        assertEquals(titles[0], title.text.toString())
        assertEquals(colors[0], title.currentTextColor)
        // A row shows only the first 40 characters of its description, while the detail intent
        // carries the full text.
        assertEquals(texts[0].substring(0, 40), first.findViewById<TextView>(R.id.textIndicator2).text.toString())
        assertEquals(R.drawable.akum, shownResId(first, R.id.imageIndicator))
        // While unpaid, index 100 is the last open row and 101 the first locked one.
        assertEquals(R.drawable.unlock, shownResId(row(activity, 100), R.id.ic_zamok))
        assertEquals(R.drawable.lock, shownResId(row(activity, 101), R.id.ic_zamok))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun rowsBefore101OpenTheirDescriptionAndLaterRowsStayLockedWhileUnpaid() {
        val activity = start()
        // A locked row only toasts no_purchase and starts nothing.
        row(activity, 101).performClick()
        assertEquals(app.getString(R.string.no_purchase), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        row(activity, 100).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TextContentActivity::class.java.name, intent.component!!.className)
        // Row 100 passes its position, title, full text, the ind_blue image and its colour.
        assertEquals(100, intent.getIntExtra("index", -1))
        assertEquals(titles[100], intent.getStringExtra("title"))
        assertEquals(texts[100], intent.getStringExtra("content"))
        assertEquals(R.drawable.ind_blue, intent.getIntExtra("image", 0))
        assertEquals(colors[100], intent.getIntExtra("color", 0))
    }

    @Test
    fun floatingButtonOpensPurchaseScreenAndShowsSnackbar() {
        val activity = start()
        activity.findViewById<View>(R.id.floatingActionButton).performClick()
        idle()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Replace with your own action", activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
    }

    @Test
    fun backLeavesOnlyOnASecondPressWithinTwoSeconds() {
        val activity = start()
        // The first press only toasts back_not. Idling two seconds lets that window pass, so the
        // second press toasts again without finishing. The third press comes right after the
        // second, inside the window, and finishes.
        activity.onBackPressed()
        assertEquals(app.getString(R.string.back_not), ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun purchasedListOpensEveryRowWithoutLockOrBanners() {
        // With the flag set before start, the banner is gone, row 101 shows the unlock icon and
        // opens like any other row, and the detail screen hides its banner too.
        val activity = start(purchased = true)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        val last = row(activity, 101)
        assertEquals(R.drawable.unlock, shownResId(last, R.id.ic_zamok))
        last.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(101, intent.getIntExtra("index", -1))
        assertEquals(View.GONE, detail(intent).findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun detailShowsThePassedIndicatorAndStartsTheBannerWhileUnpaid() {
        // The detail screen takes title, text, image and colour only from the extras it is given.
        val activity = detail(Intent(app, TextContentActivity::class.java).putExtra("title", titles[1])
            .putExtra("content", texts[1]).putExtra("image", R.drawable.ind_red).putExtra("color", colors[1]))
        val title = activity.findViewById<TextView>(R.id.tvTitle)
        assertEquals(titles[1], title.text.toString())
        assertEquals(colors[1], title.currentTextColor)
        assertEquals(texts[1], activity.findViewById<TextView>(R.id.text_weaponsinfo).text.toString())
        assertEquals(R.drawable.ind_red, shadowOf(activity.findViewById<ImageView>(R.id.logo_info).drawable).createdFromResId)
        assertEquals(R.anim.right_slide_in, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)
        // With no image extra, the logo falls back to akum.
        val noImage = detail(Intent(app, TextContentActivity::class.java).putExtra("title", titles[0]))
        assertEquals(R.drawable.akum, shadowOf(noImage.findViewById<ImageView>(R.id.logo_info).drawable).createdFromResId)
    }

    @Test
    fun detailLogoTapToastsTheTitle() {
        val activity = detail(Intent(app, TextContentActivity::class.java).putExtra("title", titles[2]))
        activity.findViewById<View>(R.id.logo_info).performClick()
        assertEquals(titles[2], ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailBackFinishesWithItsSlideOut() {
        val activity = detail(Intent(app, TextContentActivity::class.java).putExtra("title", titles[3]))
        // Back finishes the screen with up_in as the enter and left_slide_out as the exit
        // transition.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(R.anim.up_in, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.left_slide_out, shadowOf(activity).pendingTransitionExitAnimationResourceId)
    }
}
