package io.openim.android.ouicalling.audit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.openim.android.ouicalling.R
import livekit.org.webrtc.RendererCommon
import java.util.Locale
import kotlin.math.hypot

internal class AuditVideoPanel(context: Context, val sessionID: String, private val fullScreen: Boolean, private val onCollapse: Runnable, private val onExpand: Runnable, private val onInvalid: Runnable) : FrameLayout(context), AuditMonitorController.Listener {
    fun interface WindowDragListener { fun onWindowDrag(deltaX: Float, deltaY: Float) }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val tiles = FrameLayout(context)
    private val summary = label("", 12, Color.WHITE)
    private val pause: ImageView
    private val actionButtons = mutableListOf<View>()
    private val tileA: Tile
    private val tileB: Tile
    val dragHandle: View
    private var bound = false
    private var displayedState = AuditMonitorController.snapshot()
    private var downRawX = 0f
    private var downRawY = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var draggingWindow = false
    private var multiplePointers = false
    private var dragEligible = false
    private var windowDragListener: WindowDragListener? = null
    private var displayedPaused: Boolean? = null
    private var lastLayout: Pair<Int, Boolean>? = null
    private val ticker = object : Runnable {
        override fun run() {
            if (!observing) return
            updateSummary()
            postDelayed(this, 1000L)
        }
    }
    private var observing = false
    init {
        background = rounded(0xFF101B2A.toInt(), if (fullScreen) 0 else 20); clipToOutline = true; elevation = if (fullScreen) 0f else dp(8).toFloat()
        tileA = Tile(displayedState.userA, 1); tileB = Tile(displayedState.userB, 2); tiles.addView(tileA.frame); tiles.addView(tileB.frame); addView(tiles, LayoutParams(-1, -1))
        shade(Gravity.TOP, 72, intArrayOf(0x80000000.toInt(), 0)); shade(Gravity.BOTTOM, 88, intArrayOf(0, 0xA6000000.toInt()))
        dragHandle = label("视频监听", if (fullScreen) 14 else 11, Color.WHITE); dragHandle.contentDescription = if (fullScreen) "视频监听" else "拖动视频悬浮窗"
        addView(LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; addView(action("收起视频，继续听声音", R.drawable.ic_audit_video_hide) { onCollapse.run() }); addView(dragHandle, LinearLayout.LayoutParams(0, -1, 1f)); addView(action("结束监听", R.drawable.ic_audit_video_close, true) { if (current()) AuditMonitorController.stop() }) }, LayoutParams(-1, dp(44), Gravity.TOP).apply { if (fullScreen) setMargins(dp(8), dp(8), dp(8), 0) })
        pause = action("暂停监听", R.drawable.ic_audit_video_pause) { if (current()) AuditMonitorController.togglePause() }
        addView(LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(if (fullScreen) 20 else 12), 0, dp(if (fullScreen) 8 else 0), 0); summary.gravity = Gravity.CENTER_VERTICAL; addView(summary, LinearLayout.LayoutParams(0, -1, 1f)); addView(pause); addView(action(if (fullScreen) "返回悬浮窗" else "全屏查看", R.drawable.ic_audit_video_expand) { onExpand.run() }) }, LayoutParams(-1, dp(48), Gravity.BOTTOM)); layoutTiles(displayedState)
    }

    /**
     * Stop and pause act only while this panel's non-empty session is still the active one, so a
     * stale panel cannot control a newer session.
     */
    private fun current() = sessionID.isNotEmpty() && AuditMonitorController.snapshot().sessionID == sessionID

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Full-screen panels, or panels with no drag listener, use plain dispatch.
        if (fullScreen || windowDragListener == null) return super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) { draggingWindow = false; multiplePointers = false
            // A drag may start only if the press lands outside every action button, so taps on the
            // buttons never move the window.
            val hit = Rect(); dragEligible = actionButtons.none { it.getDrawingRect(hit); offsetDescendantRectToMyCoords(it, hit); hit.contains(event.x.toInt(), event.y.toInt()) }
            downRawX = event.rawX; downRawY = event.rawY; lastRawX = downRawX; lastRawY = downRawY }
        // A second pointer rules out dragging until the next ACTION_DOWN, so a pinch on a tile is
        // never read as a window drag.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN || event.pointerCount > 1) multiplePointers = true
        if (event.actionMasked == MotionEvent.ACTION_MOVE && dragEligible && !multiplePointers) {
            if (!draggingWindow && hypot(event.rawX - downRawX, event.rawY - downRawY) > touchSlop) {
                draggingWindow = true
                // Once the finger passes the touch slop, children get a synthetic ACTION_CANCEL so
                // a tile or button drops its half-done gesture, and the parent is told not to
                // intercept for the rest of the drag.
                val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }; super.dispatchTouchEvent(cancel); cancel.recycle(); parent?.requestDisallowInterceptTouchEvent(true)
            }
            if (draggingWindow) {
                // Raw screen coordinates are used because the window itself moves; view-local
                // coordinates would shift under the finger. Deltas are taken from the last event,
                // not the down point.
                windowDragListener?.onWindowDrag(event.rawX - lastRawX, event.rawY - lastRawY); lastRawX = event.rawX; lastRawY = event.rawY
            }
        }
        // Returning true for an eligible press keeps the MOVE events coming even when no child
        // consumed the DOWN.
        val handled = (draggingWindow || super.dispatchTouchEvent(event) || dragEligible)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            dragEligible = false
            draggingWindow = false
            multiplePointers = false
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return handled
    }

    /**
     * observing must be true before registering, because onAuditMonitorChanged ignores callbacks
     * while it is false.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); observing = true; AuditMonitorController.addListener(this); if (observing) post(ticker) }
    override fun onDetachedFromWindow() { releaseViews(); super.onDetachedFromWindow() }

    /**
     * Repeated calls are harmless: renderers are unbound only while bound.
     */
    fun releaseViews() {
        observing = false
        removeCallbacks(ticker)
        AuditMonitorController.removeListener(this)
        if (bound) AuditMonitorController.unbindVideoRenderers(tileA.renderer, tileB.renderer)
        bound = false
    }

    override fun onAuditMonitorChanged(snapshot: AuditMonitorController.Snapshot) {
        if (!observing) return
        // A snapshot for another session, without video support, or in IDLE or ERROR ends this
        // panel: views are released before onInvalid runs.
        if (snapshot.sessionID != sessionID || !snapshot.videoMonitorSupported || snapshot.status == AuditMonitorController.Status.IDLE || snapshot.status == AuditMonitorController.Status.ERROR) { releaseViews(); onInvalid.run(); return }
        // While the monitor is paused for the user's own call, the renderers are unbound. They are
        // bound again only in PLAYING or RECONNECTING.
        if (snapshot.pausedForOwnCall) { if (bound) AuditMonitorController.unbindVideoRenderers(tileA.renderer, tileB.renderer); bound = false }
        else if (!bound && (snapshot.status == AuditMonitorController.Status.PLAYING || snapshot.status == AuditMonitorController.Status.RECONNECTING)) { bound = true; AuditMonitorController.bindVideoRenderers(tileA.renderer, tileB.renderer); if (!observing) return; render(AuditMonitorController.snapshot()); return }
        render(snapshot)
    }

    private fun render(snapshot: AuditMonitorController.Snapshot) {
        displayedState = snapshot; tileA.update(snapshot.videoStateA); tileB.update(snapshot.videoStateB); layoutTiles(snapshot)
        // displayedPaused starts as null so the first render always sets the icon. After that, the
        // icon changes only on a real change.
        if (displayedPaused != snapshot.paused) { displayedPaused = snapshot.paused; pause.setImageResource(if (snapshot.paused) R.drawable.ic_audit_video_play else R.drawable.ic_audit_video_pause); pause.contentDescription = if (snapshot.paused) "恢复监听" else "暂停监听" }
        updateSummary()
    }

    private fun updateSummary() {
        val snapshot = displayedState
        val text = when {
            snapshot.pausedForOwnCall -> "本人通话中"
            snapshot.paused -> "已暂停"
            snapshot.status == AuditMonitorController.Status.RECONNECTING -> "连接恢复中"
            else -> {
                var startedAt = snapshot.callStartedAt
                // Small positive values are taken as seconds and converted to milliseconds
                if (startedAt in 1L until 1_000_000_000_000L) startedAt *= 1000L
                // A start time in the future counts as 0 s, and a missing start (0 or less) shows
                // 00:00. For example, 3725 s shows "1:02:05" and 125 s shows "02:05".
                val seconds = if (startedAt > 0L) ((System.currentTimeMillis() - startedAt) / 1000L).coerceAtLeast(0L) else 0L
                if (seconds >= 3600L) String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                else String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
            }
        }
        // The text is set only when it differs, so the one-second ticker does not trigger a
        // relayout every tick.
        if (summary.text.toString() != text) summary.text = text
    }

    private fun layoutTiles(snapshot: AuditMonitorController.Snapshot) {
        val primary = AuditVideoPresentation.primary(sessionID, snapshot.cameraEnabledA, snapshot.cameraEnabledB)
        val pip = snapshot.cameraEnabledA && snapshot.cameraEnabledB
        // The layout is rebuilt only when the primary tile or the pip flag changes. Roles and zoom
        // are reset only then.
        val layout = primary to pip; if (lastLayout == layout) return; lastLayout = layout
        listOf(tileA, tileB).forEach { tile ->
            val small = pip && tile.position != primary
            tile.setRole(small)
            tile.frame.visibility = if (tile.position == primary || small) View.VISIBLE else View.GONE
            tile.frame.layoutParams = if (small) LayoutParams(dp(if (fullScreen) 94 else 52), dp(if (fullScreen) 132 else 73), Gravity.TOP or Gravity.END).apply { topMargin = dp(if (fullScreen) 64 else 52); marginEnd = dp(if (fullScreen) 16 else 8) } else LayoutParams(-1, -1)
        }
        (if (primary == 1) tileB else tileA).frame.bringToFront()
    }

    /**
     * Swapping is allowed only while both cameras are on, which is the only time a small tile
     * exists.
     */
    private fun swapTo(position: Int) { if (displayedState.cameraEnabledA && displayedState.cameraEnabledB) AuditVideoPresentation.select(sessionID, position).also { layoutTiles(displayedState) } }
    /**
     * Every action button is recorded so that dispatchTouchEvent can exclude its area from
     * dragging.
     */
    private fun action(description: String, icon: Int, destructive: Boolean = false, click: () -> Unit) = ImageView(context).apply { layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)); setPadding(dp(12), dp(12), dp(12), dp(12)); setImageResource(icon); setColorFilter(Color.WHITE); background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), if (destructive) InsetDrawable(rounded(0xE6DA4C58.toInt(), 13), dp(9)) else null, InsetDrawable(rounded(Color.WHITE, 16), dp(6))); contentDescription = description; isFocusable = true; setOnClickListener { click() } }.also { actionButtons += it }
    private fun shade(gravity: Int, height: Int, colors: IntArray) { addView(View(context).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LayoutParams(-1, dp(height), gravity)) }
    private fun label(value: String, size: Int, color: Int) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(color); gravity = Gravity.CENTER; isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }
    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
    /**
     * Truncates toward zero, so dp(1) can be 0 on low-density screens. The stroke width below is
     * clamped to at least 1.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    fun setOnWindowDragListener(listener: WindowDragListener) { windowDragListener = listener }

    inner class Tile(val userID: String, val position: Int) {
        val frame = FrameLayout(context).apply { tag = "audit_video_party_$position" }
        val renderer = AuditVideoRenderer(context)
        private val status = label("等待视频", 13, 0xFFBAC8DB.toInt())
        private val caption = label("ID：$userID", 11, Color.WHITE)
        val zoom = AuditVideoZoom()
        var pip = false
        private var lastX = 0f
        private var lastY = 0f
        private var multiTouch = false
        private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event keeps the detector receiving the rest of the gesture, which
            // tap and double-tap detection need.
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { frame.performClick(); return true }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // In the small tile, a double tap acts like a tap (swap). In the large tile, it
                // restores the zoom.
                if (pip) frame.performClick() else { zoom.reset(); transform() }
                return true
            }
        })
        private val scaling = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean { if (!pip) { zoom.scaleBy(detector.scaleFactor); transform() }; return true }
        })

        init {
            frame.background = rounded(0xFF101B2A.toInt(), if (fullScreen) 0 else 20); frame.clipToOutline = true; frame.isFocusable = true
            status.setBackgroundColor(0xFF101B2A.toInt()); status.isSingleLine = false;renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);frame.addView(renderer, LayoutParams(-1, -1));frame.addView(status, LayoutParams(-1, -1));caption.gravity = Gravity.CENTER_VERTICAL;caption.setPadding(dp(12), 0, dp(12), 0);caption.setShadowLayer(dp(3).toFloat(), 0f, 1f, Color.BLACK);frame.addView(caption, LayoutParams(-1, dp(24), Gravity.BOTTOM).apply { bottomMargin = dp(46) })
            frame.setOnClickListener { if (pip) swapTo(position) }
            frame.setOnTouchListener { _, event ->
                scaling.onTouchEvent(event)
                if (event.actionMasked == MotionEvent.ACTION_DOWN) multiTouch = false
                if (event.pointerCount > 1) multiTouch = true
                if (!multiTouch) gestures.onTouchEvent(event)
                // Panning needs one finger, the large tile and a zoom above 1.
                if (!pip && event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && !multiTouch && zoom.scale > 1f) { zoom.panBy(event.x - lastX, event.y - lastY, frame.width, frame.height); transform() }
                // lastX and lastY update on every event, so the first pan delta is measured from
                // the down point.
                lastX = event.x; lastY = event.y; true
            }
        }
        /**
         * A role change always resets zoom, so a tile never becomes small while zoomed.
         */
        fun setRole(small: Boolean) { pip = small; zoom.reset(); transform(); frame.background = rounded(0xFF101B2A.toInt(), if (small) (if (fullScreen) 16 else 10) else 0); frame.foreground = if (small) rounded(Color.TRANSPARENT, if (fullScreen) 16 else 10).apply { setStroke(dp(1).coerceAtLeast(1), 0xBFFFFFFF.toInt()) } else null; frame.elevation = if (small) dp(4).toFloat() else 0f; caption.visibility = if (small) View.GONE else View.VISIBLE; status.textSize = if (small && !fullScreen) 10f else 13f; frame.contentDescription = "用户 $userID 的视频" + if (small) "，点击切换到大画面" else "，双指缩放，双击还原" }
        /**
         * An empty status hides the overlay and uncovers the video.
         */
        fun update(value: String) { if (status.text.toString() != value) status.text = value; val visibility = if (value.isEmpty()) View.GONE else View.VISIBLE; if (status.visibility != visibility) status.visibility = visibility }
        fun transform() { renderer.scaleX = zoom.scale; renderer.scaleY = zoom.scale; renderer.translationX = zoom.x; renderer.translationY = zoom.y }
    }
}
