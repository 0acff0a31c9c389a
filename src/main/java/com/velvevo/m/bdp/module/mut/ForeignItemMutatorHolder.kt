/*
 * Extends the foreign mutator holder with an item identifier, which must be set before it is read.
 */
package com.velvevo.m.bdp.module.mut

import com.velvevo.m.bdp.module.mut.identif.IMutIdentif

open class ForeignItemMutatorHolder(toV: Int?) : ForeignMutatorHolder(toV) {
  lateinit var itemIdentif: IMutIdentif
}
