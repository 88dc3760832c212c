/*
 * Turns horizontal flings on a WebView into left or right swipe callbacks. Each touch event goes
 * to a GestureDetector and then to the normal WebView handling, so scrolling and taps keep
 * working. A qualifying fling calls onSwipeRight or onSwipeLeft, which run the optional lambdas
 * _onSwipeRight or _onSwipeLeft if they are set.
 */
package ba.maktaba.piktus.EPUB.READER

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import kotlin.math.abs

class SwipeWebView(context_: Context, attrs_: AttributeSet) : WebView(context_, attrs_) {
    private val _gestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1_: MotionEvent, e2_: MotionEvent, velocityX_: Float, velocityY_: Float): Boolean {
            val diffX_ = e2_.x - e1_.x
            val diffY_ = e2_.y - e1_.y
            // A fling counts only if it moves more across than down, covers over 100 px and is
            // faster than 100 px/s across. For example, dx=150, dy=40 and vx=300 qualifies, but
            // dx=80 does not.
            if (abs(diffX_) > abs(diffY_) && abs(diffX_) > _SWIPE_THRESHOLD && abs(velocityX_) > _SWIPE_VELOCITY_THRESHOLD) {
                if (diffX_ > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            // The detector's result is ignored by onTouchEvent, so this return value has no effect
            // on event handling.
            return super.onFling(e1_, e2_, velocityX_, velocityY_)
        }
    })

    var _onSwipeLeft: (() -> Unit)? = null
    var _onSwipeRight: (() -> Unit)? = null

    override fun onTouchEvent(event_: MotionEvent?): Boolean {
        event_?.let {
            _gestureDetector.onTouchEvent(it)
        }
        return super.onTouchEvent(event_)
    }

    open fun onSwipeRight() { _onSwipeRight?.invoke() }
    open fun onSwipeLeft() { _onSwipeLeft?.invoke() }

    companion object {
        private const val _SWIPE_THRESHOLD = 100
        private const val _SWIPE_VELOCITY_THRESHOLD = 100
    }
}
