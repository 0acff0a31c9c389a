package com.velvevo.src.system;

import org.xml.sax.Attributes;

/**
 * Base des loaders de systèmes enveloppes ({@link SrcSystemWrapperBase}) : l'élément &lt;source
 * type="..."&gt; contenu dans la définition est lu par le loader de son type et donne le
 * sous-système.
 */
public abstract class SrcSystemWrapperLoaderBase extends SrcSystemLoaderBase {

  public static final String TAG_SOURCE = "source";
  public static final String ATT_TYPE = "type";

  protected ISrcSystemLoader fSubLoader = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    // Only a nested source element starts a sub-loader; the root element is the wrapper's own
    // definition.
    if (!isRootElt() && pLocalName == TAG_SOURCE) {
      fSubLoader = SrcSystemFactory.getInstanceLoader(pAtts.getValue(ATT_TYPE));
      // The owner and the source definition are set before the reader is handed over, so the
      // sub-loader has them while it reads the element.
      fSubLoader.setOwner(fOwner);
      fSubLoader.setSourceDefinition(fCurrentDocSource);
      fSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAtts);
      return true;
    }
    return false;
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    // Fin de la définition du sous-système : le sous-loader a rendu la main.
    if (!isRootElt() && pLocalName == TAG_SOURCE && fSubLoader != null) {
      ((SrcSystemWrapperBase) fCurrentSystem).setSubSourceSystem(fSubLoader.getSrcSystem());
      // Cleared so that a later source end cannot set the sub-system again.
      fSubLoader = null;
    }
  }
}
