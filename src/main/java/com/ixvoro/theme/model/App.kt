/*
 * Holds one catalogue entry: a display name, a package id and a picture URL.
 */
package com.ixvoro.theme.model

data class App(val appName: String, val appPackage: String, val thumbUrl: String)
