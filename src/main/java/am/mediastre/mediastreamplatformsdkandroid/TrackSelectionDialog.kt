/*
 * Callers call createForPlayer before showing the fragment; if they did not, onCreate dismisses it
 * at once. onCreateDialog then lists the types from availableTrackTypes. willHaveContent runs the
 * same check, so a caller can avoid showing an empty list.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.fragment.app.DialogFragment
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.TrackSelectionDialogBuilder

/**
 * Settings dialog: lists the track types the player offers (video quality, audio, subtitles).
 * Picking one opens media3's track selection dialog for that type, which applies the choice as a
 * track selection override on the player. The dismiss callback runs when this list closes.
 */
class TrackSelectionDialog : DialogFragment() {
    /**
     * Kept only in memory, not in saved state, so a recreated fragment has neither the player nor
     * the listener.
     */
    private var player: Player? = null
    private var onDismissListener: (() -> Unit)? = null

    fun createForPlayer(player: Player, onDismiss: () -> Unit) {
        this.player = player
        this.onDismissListener = onDismiss
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (e.g. after rotation) it has no player, so it closes at once.
        if (player == null) {
            // Turning showsDialog off keeps onCreateDialog, which needs the player, from running.
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    @OptIn(UnstableApi::class)
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val player = player!!
        // Computed once, and titles share its indices: with only audio and text tracks the titles
        // are Audio and Subtitle, and which = 1 picks TRACK_TYPE_TEXT.
        val trackTypes = availableTrackTypes(player)
        val titles = trackTypes.map { titleOf(it) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle("Settings")
            .setItems(titles) { _, which ->
                val trackType = trackTypes[which]
                val builder = TrackSelectionDialogBuilder(requireContext(), titles[which], player, trackType)
                // As in the player's own selector: adaptive selection for video, and a disable
                // option for subtitles.
                builder.setAllowAdaptiveSelections(trackType == C.TRACK_TYPE_VIDEO)
                builder.setShowDisableOption(trackType == C.TRACK_TYPE_TEXT)
                // The list closes when an item is clicked, so the dismiss callback runs as
                // media3's dialog opens, not when the selection is made.
                builder.build().show()
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    companion object {
        private val TRACK_TYPES = listOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)

        /**
         * True when the player has at least one supported video, audio or text track group.
         */
        fun willHaveContent(player: Player): Boolean = availableTrackTypes(player).isNotEmpty()

        /**
         * Keeps the video, audio, text order; a type counts when any group of that type is
         * supported.
         */
        private fun availableTrackTypes(player: Player): List<Int> =
            TRACK_TYPES.filter { type ->
                player.currentTracks.groups.any { it.type == type && it.isSupported }
            }

        /**
         * Every type other than video and audio is titled Subtitle.
         */
        private fun titleOf(trackType: Int): String = when (trackType) {
            C.TRACK_TYPE_VIDEO -> "Quality"
            C.TRACK_TYPE_AUDIO -> "Audio"
            else -> "Subtitle"
        }
    }
}
