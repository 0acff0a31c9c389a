/*
 * A module identifier that can derive a substitute identifier from a main one, or return null.
 */
package com.velvevo.m.bdp.module.mut.identif

import com.velvevo.m.bdp.module.identif.IHModuleIdentif

interface IMutIdentif : IHModuleIdentif {
  fun getFakeMutOldName(mainIdentif: IHModuleIdentif): IMutIdentif?
}
