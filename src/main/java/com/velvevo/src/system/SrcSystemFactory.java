package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

import org.xml.sax.Attributes;

/**
 * Obtention des loaders de systèmes de sources. Le type d'un système est le nom de la classe de son
 * loader (attribut type des éléments &lt;espace&gt; et &lt;source&gt;).
 */
public class SrcSystemFactory {

  /**
   * @param pType nom de la classe du loader, qui implémente {@link ISrcSystemLoader}.
   * @return un nouveau loader de ce type.
   */
  public static ISrcSystemLoader getInstanceLoader(String pType) throws Exception {
    // pType must be a fully qualified class name with an accessible no-argument constructor. An
    // unknown class throws ClassNotFoundException, and a class that is not a loader throws
    // ClassCastException.
    return (ISrcSystemLoader) Class.forName(pType).getDeclaredConstructor().newInstance();
  }

  /**
   * @return un loader générique pour un nouveau contexte de chargement.
   * @see #newGenericSourceSystemLoader(Object, ISrcNode)
   */
  public static ISrcSystemLoader getGenericSourceSystemLoader(Object pOwner, ISrcNode pSourceDefinition) {
    // Every call returns a new loader, so loading contexts never share one.
    return newGenericSourceSystemLoader(pOwner, pSourceDefinition);
  }

  /**
   * Loader générique, à placer sur l'élément qui contient la définition
   * (initSaxHandlerForChildren) : l'élément enfant &lt;source type="..."&gt; est lu par le loader de
   * son type, dont le système devient celui du loader générique.
   */
  public static ISrcSystemLoader newGenericSourceSystemLoader(Object pOwner, ISrcNode pSourceDefinition) {
    GenericSrcSystemLoader vLoader = new GenericSrcSystemLoader();
    vLoader.setOwner(pOwner);
    vLoader.setSourceDefinition(pSourceDefinition);
    return vLoader;
  }

  public static class GenericSrcSystemLoader extends SrcSystemLoaderBase {

    public static final String TAG_SOURCE = "source";
    public static final String ATT_TYPE = "type";

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      if (pLocalName == TAG_SOURCE) {
        // Owner and definition document are set before the sub-loader takes over the reader, so
        // the system it builds on the root element already has them.
        ISrcSystemLoader vLoader = getInstanceLoader(pAtts.getValue(ATT_TYPE));
        vLoader.setOwner(fOwner);
        vLoader.setSourceDefinition(fCurrentDocSource);
        vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAtts);
        // Reading this right after the handover is valid because the sub-loader has already
        // handled the source element, which creates its system.
        fCurrentSystem = vLoader.getSrcSystem();
        return true;
      }
      // Elements other than source are not handled here.
      return false;
    }
  }
}
