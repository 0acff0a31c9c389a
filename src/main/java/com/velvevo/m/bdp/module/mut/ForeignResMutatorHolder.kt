/*
 * Foreign mutator holder selected by a resource URI pattern, with resource and item identifiers
 * that are both assigned after construction and must be set before they are read.
 */
package com.velvevo.m.bdp.module.mut

import com.velvevo.m.bdp.module.identif.IHModuleIdentif

import java.util.regex.Pattern

open class ForeignResMutatorHolder(val uriResPattern: Pattern, toV: Int?) : ForeignMutatorHolder(toV), IResIdentif {
  override lateinit var resIdentif: IHModuleIdentif
  lateinit var itemIdentif: IHModuleIdentif
}
