/*
 * Carries update details and links for an app; every field has a default, so any subset can be
 * set.
 */
package com.calbevio.store.models

/**
 * Slider settings stay strings, defaulting to pinSlideTimer "3", slideAnimationType "slide" and
 * sliderLayoutShowHide "true".
 */
data class AppUpdateInfo(
    val id: String? = null,
    val appName: String? = null,
    val description: String? = null,
    val version: String? = null,
    val downloads: Int = 0,
    val updateUrl: String? = null,
    val apkDownloadUrl: String? = null,  // APK download URL
    val privacyPolicyUrl: String? = null,
    val websiteUrl: String? = null,
    val pinSlideTimer: String? = "3",
    val slideAnimationType: String? = "slide",
    val sliderLayoutShowHide: String? = "true"
)
