/*
 * Button labels kept in one place, so AppDriver can find buttons by their exact text.
 */
package com.example.smileautomationhelper.v2

object MainActivityUiText {
    const val BUTTON_CHECK_UPDATE = "업데이트 확인"
    const val BUTTON_INSTALL_DOWNLOADED_APK = "받은 APK 설치"
    const val BUTTON_ACCESSIBILITY = "접근성 설정"
    const val BUTTON_MEDIA_PERMISSION = "미디어 권한 요청"
    const val BUTTON_VIEW_LOGS = "로그 보기"
    const val BUTTON_CLEAR_LOGS = "로그 지우기"
}
