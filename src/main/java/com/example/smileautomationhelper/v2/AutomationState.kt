/*
 * The steps of one photo-send run, in run order, with IDLE while automation is off and
 * ERROR_RECOVERY after a timeout.
 */
package com.example.smileautomationhelper.v2

enum class AutomationState {
    IDLE,
    WAIT_FOR_DELIVERY_COMPLETE_SCREEN,
    WAIT_FOR_PHOTO_SEND_SCREEN,
    WAIT_FOR_GALLERY_SCREEN,
    WAIT_FOR_RECENT_ITEMS_SCREEN,
    WAIT_FOR_RETURN_TO_SMILE,
    ERROR_RECOVERY
}
