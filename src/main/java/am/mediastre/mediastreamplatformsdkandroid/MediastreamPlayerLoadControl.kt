/*
 * Implements an ExoPlayer LoadControl that decides when the player keeps loading media and when
 * playback may start, using buffered time and allocated bytes. The constructors fix the
 * thresholds, converting milliseconds to microseconds and scaling the minimum and maximum by a
 * factor. onTracksSelected sets a byte target on the shared allocator. shouldContinueLoading
 * checks buffered duration against the watermarks and that target, and shouldStartPlayback
 * requires a minimum buffered duration. Lifecycle callbacks clear the buffering state, stop and
 * release also reset the allocator, and each loading check can post the buffered duration to a
 * listener through a handler.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.PriorityTaskManager
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Custom load control for the Mediastream player.
 */
@UnstableApi
class MediastreamPlayerLoadControl : LoadControl {

	/**
	 * Provides a means for receiving buffered duration estimates.
	 */
	interface EventListener {
		/**
		 * Called with an estimate of the duration for which playback can be
		 * continued in the absence of any new data throughputs.
		 *
		 * @param bufferedDurationUs The estimated duration in microseconds.
		 */
		fun onBufferedDurationSample(bufferedDurationUs: Long)
	}

	/**
	 * Samples are posted only when both this listener and the handler are non-null; only the
	 * listener/handler constructor sets them.
	 */
	private var bufferedDurationListener: EventListener? = null
	private var eventHandler: Handler? = null

	/**
	 * Defaults in milliseconds; with the scale factor of 4, the effective minimum buffer becomes 4
	 * × 15000 ms = 60 s and the maximum 120 s.
	 */
	companion object {
		const val DEFAULT_MIN_BUFFER_MS: Int = 15000
		const val DEFAULT_MAX_BUFFER_MS: Int = 30000
		const val DEFAULT_BUFFER_FOR_PLAYBACK_MS: Int = 2500
		const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS: Int = 5000
		const val VIDEO_BUFFER_SCALE_UP_FACTOR: Int = 4 // default
		const val LOADING_PRIORITY: Int = C.PRIORITY_PLAYBACK
	}

	/**
	 * State codes returned by getBufferTimeState: above the maximum buffer, between the bounds, or
	 * below the minimum.
	 */
	private var aboveHighWatermark = 0
	private val betweenWatermarks = 1
	private val belowLowWatermark = 2

	private var defaultAllocator: DefaultAllocator? = null
	private var minBufferUs: Long = 0
	private var maxBufferUs: Long = 0
	private var bufferForPlaybackUs: Long = 0
	private var bufferForPlaybackAfterRebufferUs: Long = 0
	private var priorityTaskManager: PriorityTaskManager? = null
	/**
	 * Byte target summed in onTracksSelected from the selected renderers' default sizes; reset
	 * clears it to zero.
	 */
	private var targetBufferSize = 0
	/**
	 * Result of the last shouldContinueLoading call, kept to detect transitions for the priority
	 * task manager.
	 */
	private var isBuffering = false

	/**
	 * Scale factor applied to the minimum and maximum buffer durations.
	 */
	var VIDEO_BUFFER_SCALE_UP_FACTOR: Int = Companion.VIDEO_BUFFER_SCALE_UP_FACTOR

	var LOADING_PRIORITY: Int = 0
		private set

	init {
		DefaultAllocator(
			true,
			C.DEFAULT_BUFFER_SEGMENT_SIZE //65536
		)
	}

	constructor() : this(
		DefaultAllocator(
			true,
			C.DEFAULT_BUFFER_SEGMENT_SIZE
		),
		DEFAULT_MIN_BUFFER_MS,
		DEFAULT_MAX_BUFFER_MS,
		DEFAULT_BUFFER_FOR_PLAYBACK_MS.toLong(),
		DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS.toLong()
	)

	constructor(
		allocator: DefaultAllocator
	) : this(
		allocator,
		DEFAULT_MIN_BUFFER_MS,
		DEFAULT_MAX_BUFFER_MS,
		DEFAULT_BUFFER_FOR_PLAYBACK_MS.toLong(),
		DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS.toLong(),
		null
	)

	constructor(
		allocator: DefaultAllocator,
		minBufferMs: Int,
		maxBufferMs: Int,
		bufferForPlaybackMs: Long,
		bufferForPlaybackAfterRebufferMs: Long
	) : this(
		allocator,
		minBufferMs,
		maxBufferMs,
		bufferForPlaybackMs,
		bufferForPlaybackAfterRebufferMs,
		null
	)

	/**
	 * All other constructors delegate here. Min and max are scaled, so minBufferMs 15000 becomes 4
	 * × 15000 × 1000 = 60,000,000 µs, while the two playback thresholds are only converted to µs.
	 */
	constructor(
		allocator: DefaultAllocator,
		minBufferMs: Int,
		maxBufferMs: Int,
		bufferForPlaybackMs: Long,
		bufferForPlaybackAfterRebufferMs: Long,
		priorityTaskManager: PriorityTaskManager?
	) {
		this.defaultAllocator = allocator
		this.minBufferUs = (VIDEO_BUFFER_SCALE_UP_FACTOR.toLong() * minBufferMs * 1000L)
		this.maxBufferUs =
			(VIDEO_BUFFER_SCALE_UP_FACTOR.toLong() * maxBufferMs * 1000L)
		this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L
		this.bufferForPlaybackAfterRebufferUs =
			bufferForPlaybackAfterRebufferMs * 1000L
		this.priorityTaskManager = priorityTaskManager
	}

	/**
	 * Uses the default allocator and durations, then also records the listener and handler used
	 * for buffered-duration samples.
	 */
	constructor(
		listener: EventListener?,
		handler: Handler?
	) : this(
		DefaultAllocator(
			true,
			C.DEFAULT_BUFFER_SEGMENT_SIZE
		),
		DEFAULT_MIN_BUFFER_MS,
		DEFAULT_MAX_BUFFER_MS,
		DEFAULT_BUFFER_FOR_PLAYBACK_MS.toLong(),
		DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS.toLong(),
		null
	) {
		this.bufferedDurationListener = listener
		this.eventHandler = handler
	}

	/**
	 * Preparing clears the target and buffering state but keeps the allocator's memory; stop and
	 * release below also reset the allocator.
	 */
	override fun onPrepared() {
		reset( /* resetAllocator= */false)
	}

	override fun onStopped() {
		reset( /* resetAllocator= */true)
	}

	override fun onReleased() {
		reset( /* resetAllocator= */true)
	}

	override fun getAllocator(): Allocator {
		return defaultAllocator!!
	}

	/**
	 * Zero means no media behind the playback position is kept.
	 */
	override fun getBackBufferDurationUs(): Long {
		return 0
	}

	override fun retainBackBufferFromKeyframe(): Boolean {
		return false
	}

	override fun onTracksSelected(
		timeline: Timeline,
		mediaPeriodId: MediaSource.MediaPeriodId,
		renderers: Array<Renderer>,
		trackGroups: TrackGroupArray,
		trackSelections: Array<ExoTrackSelection?>
	) {
		// Recomputes the target from zero. Each renderer with a selection adds its track type's
		// default size, and a video renderer multiplies the whole running total so far by the
		// companion factor, so renderer order changes the result.
		targetBufferSize = 0
		for (i in renderers.indices) {
			if (trackSelections[i] != null) {
				targetBufferSize += Util.getDefaultBufferSize(renderers[i].trackType)
				if (renderers[i].trackType == C.TRACK_TYPE_VIDEO) {
					targetBufferSize *= Companion.VIDEO_BUFFER_SCALE_UP_FACTOR
				}
			}
		}
		if (defaultAllocator != null) {
			defaultAllocator!!.setTargetBufferSize(targetBufferSize)
		}
	}

	override fun shouldContinueLoading(
		playbackPositionUs: Long,
		bufferedDurationUs: Long,
		playbackSpeed: Float
	): Boolean {
		val bufferingState = this.getBufferTimeState(bufferedDurationUs)
		val targetBufferSizeReached =
			defaultAllocator?.totalBytesAllocated!! >= targetBufferSize
		val wasBuffering = isBuffering
		// Loading continues below the minimum, or between the bounds while allocated bytes are
		// under target; above the maximum it stops. With 60 s/120 s bounds, 90 s buffered and the
		// target reached gives false.
		isBuffering = (bufferingState == belowLowWatermark
				|| (bufferingState == betweenWatermarks && !targetBufferSizeReached))
		// The priority is added or removed only when the state flips, so each add is matched by
		// one remove here or in reset.
		if (priorityTaskManager != null && isBuffering != wasBuffering) {
			if (isBuffering) {
				priorityTaskManager?.add(Companion.LOADING_PRIORITY)
			} else {
				priorityTaskManager?.remove(Companion.LOADING_PRIORITY)
			}
		}

		// Report the buffered duration on the listener's handler.
		if (bufferedDurationListener != null && eventHandler != null) {
			// Posting runs the listener on the handler's thread rather than the caller's.
			eventHandler?.post {
				bufferedDurationListener?.onBufferedDurationSample(bufferedDurationUs)
			}
		}
		return isBuffering
	}

	override fun shouldStartPlayback(
		bufferedDurationUs: Long,
		playbackSpeed: Float,
		rebuffering: Boolean,
		targetLiveOffsetUs: Long
	): Boolean {
		// After a rebuffer the longer threshold applies (5000 ms by default), otherwise 2500 ms.
		var minBufferDurationUs = if (rebuffering)
			bufferForPlaybackAfterRebufferUs
		else
			bufferForPlaybackUs
		// A non-positive threshold allows an immediate start; otherwise 2,000,000 µs buffered
		// against 2,500,000 returns false.
		return minBufferDurationUs <= 0 || bufferedDurationUs >= minBufferDurationUs
	}

	/**
	 * The maximum is checked first; a duration exactly equal to either bound counts as between the
	 * watermarks.
	 */
	private fun getBufferTimeState(bufferedDurationUs: Long): Int {
		return if (bufferedDurationUs > maxBufferUs)
			aboveHighWatermark
		else if (bufferedDurationUs < minBufferUs)
			belowLowWatermark
		else
			betweenWatermarks
	}

	private fun reset(resetAllocator: Boolean) {
		targetBufferSize = 0
		// Releases the priority held while buffering so the task manager is not left with it after
		// a reset.
		if (priorityTaskManager != null && isBuffering) {
			priorityTaskManager?.remove(Companion.LOADING_PRIORITY)
		}
		isBuffering = false
		if (resetAllocator) {
			defaultAllocator!!.reset()
		}
	}
}
