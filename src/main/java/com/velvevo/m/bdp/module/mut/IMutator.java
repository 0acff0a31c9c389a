/*
 * One mutation step applied to a source stream, which can describe itself into a log buffer.
 */
package com.velvevo.m.bdp.module.mut;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.save.StreamHandler;

public interface IMutator {
  void mutate(String pSrcUri, StreamHandler pStream, IHWorkspace pWsp );

  void toLogInfo(StringBuilder pBuf);
}
