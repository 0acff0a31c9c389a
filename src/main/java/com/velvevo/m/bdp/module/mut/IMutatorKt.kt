/*
 * Contract for a mutator that first takes its settings from XML attributes and then rewrites a
 * source stream inside a workspace.
 */
package com.velvevo.m.bdp.module.mut

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.bdp.module.save.StreamHandler

import org.xml.sax.Attributes

interface IMutatorKt {

  /**
   * The default body does nothing, so implementations without settings need not override it.
   */
  fun config(atts : Attributes) {}

  fun mutate(srcUri: String, stream: StreamHandler, mutator: KtMutator, wsp : IHWorkspace);

}
