/*
 * Flat list of mutators tied to a resource URI pattern and identifier, without any version
 * mapping.
 */
package com.velvevo.m.bdp.module.mut

import com.velvevo.m.bdp.module.identif.IHModuleIdentif

import java.util.regex.Pattern

open class ResMutatorList(val uriResPattern: Pattern) : ArrayList<IMutator>(), IResIdentif {
  override lateinit var resIdentif: IHModuleIdentif
}
