/*
 * Contract for a module that rewrites item streams in place, returns rewritten resource streams on
 * demand within a workspace, and exposes the identifications of foreign item types it also
 * mutates.
 */
package com.velvevo.m.bdp.module.mut;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.save.StreamHandler;
import com.velvevo.src.ISrcNode;

import java.util.List;

public interface IMutationModule {

  void mutateStream(IHModuleIdentif pFromIdentif, String pSrcUri, StreamHandler pStream, IHWorkspace pWsp );

  StreamHandler mutateRes(String pUriRes, ISrcNode pSrcFrom, IHWorkspace pWsp );

  List<IHModuleIdentif> getForeignItemIdentifications();

}
