package com.velvevo.m.ge.agent.param.file;

import com.velvevo.m.ge.agent.param.HDialogParamEntry;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

public class HDialogParamFile extends HDialogParamEntry {

  /**
   * retourne l'état du fichier lié à la variable,
   * ou -1 si le chemin n'est pas défini.
   * @return
   * @throws Exception
   */
  public int hGetFileStatus() throws Exception {
    String val = ((HAgentParamFile) fAgent).hGetParamValue(this);
    // An empty path returns -1 without looking up the document source.
    if (val.length() > 0) {
      return SrcFeaturePaths.findContentByPath(fAgent.hGetComposant().hGetDocSource(), val, true).getContentStatus();
    } else {
      return -1;
    }
  }
}
