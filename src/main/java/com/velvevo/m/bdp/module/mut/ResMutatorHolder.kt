/*
 * Mutator holder with per-version mutators, picked by a resource URI pattern and an identifier set
 * after construction.
 */
package com.velvevo.m.bdp.module.mut

import com.velvevo.m.bdp.module.identif.IHModuleIdentif

import java.util.regex.Pattern

open class ResMutatorHolder(val uriResPattern: Pattern) : MutatorHolder(), IResIdentif {
  override lateinit var resIdentif: IHModuleIdentif
}
