/*
 * Maps a source version to the mutators that bring it up to a target version.
 */
package com.velvevo.m.bdp.module.mut

open class MutatorHolder {

  /**
   * Stays null until the first addVersion call creates the map.
   */
  var versionUpdate: HashMap<Int, ToVMutator>? = null

  /**
   * Returns the new empty list for the caller to fill; calling again with the same fromV replaces
   * the earlier entry.
   */
  fun addVersion(fromV: Int, toV: Int): ToVMutator {
    return ToVMutator(toV).also {
      (versionUpdate ?: HashMap<Int, ToVMutator>().also { map -> versionUpdate = map }).put(fromV, it)
    }
  }

}
