package am.mediastre.mediastreamplatformsdkandroid

/**
 * EventBus event that replaces the service's mini player config and refreshes its notification.
 */
data class UpdateNotificationEvent(val config: MediastreamMiniPlayerConfig?)
