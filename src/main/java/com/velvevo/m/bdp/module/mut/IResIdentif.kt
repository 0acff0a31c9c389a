/*
 * Gives the pattern-based holders and list a shared writable resource identifier.
 */
package com.velvevo.m.bdp.module.mut

import com.velvevo.m.bdp.module.identif.IHModuleIdentif

interface IResIdentif {
  var resIdentif : IHModuleIdentif
}
