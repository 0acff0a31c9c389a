/*
 * Parses the stream's DOM for the source URI, canonizes it in normal mode with DOMCanonizerSc, and
 * writes the result back through the stream handler.
 */
package com.velvevo.m.bdp.module.mut;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.save.DOMCanonizerSc;
import com.velvevo.m.bdp.module.save.StreamHandler;

import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

/** Mutation qui réécrit le flux XML de façon à obtenir une version "C14NSc" standard.
 * 
 */
public class ScXmlCanonizeMutator extends MutatorBase {

  @Override
  public void mutate(String pSrcUri, StreamHandler pStream, IHWorkspace pWsp) {
    try {
      DOMCanonizerSc vCanonizer = new DOMCanonizerSc(DOMCanonizer.ECanonizerMode.normal);
      // The canonized document replaces the stream's content, with this mutator passed as the
      // origin.
      pStream.mutateStream(this, null, vCanonizer.canonizeDoc(pStream.getDom(pSrcUri)), pWsp);
    } catch (Exception e) {
      // Checked exceptions are wrapped because mutate declares none.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void toLogInfo(StringBuilder pBuf) {
    pBuf.append("Xml canonization");
  }

}
