/*
 * Module contract that exposes its ordered list of sections.
 */
package com.velvevo.m.bdp.module.viewobject;

import com.velvevo.m.bdp.module.IHModule;

import java.util.List;

public interface IHModuleViewObject extends IHModule {

  public abstract List hGetListSections();

}
