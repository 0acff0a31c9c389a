/*
 * Helpers that turn skin classes and versions into path text.
 */
@file:JvmName("SvcAssetsKt")

package eu.velvevo.wsp.service.assets

import eu.velvevo.fw.initapp.ScVersion

internal fun escapeSkinClass(s: String) = s.replace(':', '_')

/**
 * Joins the three version parts with dashes, e.g. major 4 and medium 1 give "4-1-" followed by
 * minorVersionStr.
 */
internal val ScVersion.toPathFrag: String
  get() = "$majorVersion-$mediumVersion-${minorVersionStr}"
