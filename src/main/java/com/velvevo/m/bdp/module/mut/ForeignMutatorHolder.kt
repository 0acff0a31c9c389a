/*
 * Holds mutators together with an optional target version, whose null value means no version is
 * given.
 */
package com.velvevo.m.bdp.module.mut

open class ForeignMutatorHolder(val toV: Int?) : MutatorHolder() {
  val mutators = ArrayList<IMutator>()
}
