/*
 * Holds the package name and screen texts the engine matches, plus the one package check that
 * detection and the status flags share.
 */
package com.example.smileautomationhelper.v2

object Constants {
    /** The delivery app that the helper returns to and automates. */
    const val SMILE_PACKAGE = "com.ldcc.lemp.smapp"

    // Texts that identify the screens, the words of MainScreen's own screen labels.
    const val TEXT_PHOTO_SEND = "사진 전송"
    const val TEXT_DELIVERY_COMPLETE = "배달완료"
    const val TEXT_GALLERY = "갤러리"
    const val TEXT_RECENT_ITEMS = "최근 항목"

    fun isSmilePackage(packageName: String): Boolean = packageName == SMILE_PACKAGE
}
