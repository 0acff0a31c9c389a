/*
 * A list of mutators tagged with the version that applying them produces.
 */
package com.velvevo.m.bdp.module.mut

class ToVMutator(val toV: Int) : ArrayList<IMutator>()
