@file:JvmName("SvcAssetsPaths")

package eu.velvevo.wsp.service.assets

import eu.velvevo.fw.initapp.ScVersion

/**
 * Segment de chemin d'une version : majeure 4, médiane 2 et mineure 1 donnent "4-2-1".
 */
internal fun getToPathFrag(pVersion: ScVersion): String = "${pVersion.majorVersion}-${pVersion.mediumVersion}-${pVersion.minorVersion}"

/**
 * Classe de skins utilisable comme nom de dossier : ':' devient '_'.
 */
internal fun String.escapeSkinClass(): String = replace(':', '_')
