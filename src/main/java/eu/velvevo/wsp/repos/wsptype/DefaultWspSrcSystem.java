/*
 * Serves a workspace's content root or generated source root as the start node of a source system,
 * chosen by the Target set at construction. It writes its definition back as a source element,
 * which DefaultWspSrcSystemLoader can rebuild from the target attribute.
 */
package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.s.fw.util.xml.HXmlParserAttributes;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.SrcSystemBase;

import eu.velvevo.wsp.repos.IWspHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * C'est l'implémentation du SrcSystem par défaut du type d'espace de travail
 */
public class DefaultWspSrcSystem extends SrcSystemBase {

  public enum Target{
    defaultContent,
    defaultGen
  };
  protected Target fType = Target.defaultContent;
  protected ISrcNode fRootSource = null;
  
  public DefaultWspSrcSystem(Target pType) {
    fType = pType;
  }
  
  /**
   * A null or empty value keeps defaultContent, and "content" is an alias for it. Any other value
   * must be an exact constant name, or Target.valueOf throws IllegalArgumentException.
   */
  public DefaultWspSrcSystem(String pType) {
    if(pType != null && pType.length() > 0){
      if (pType.equals("content")) fType = Target.defaultContent;
      else fType = Target.valueOf(pType);
    }
  }
  
  @Override
  public ISrcNode getStartSrcNode() throws Exception {
    // The root is resolved once from the owner, which must be an IWspHandler, and then cached.
    if(fRootSource == null){
      IWspHandler vWspHandler = (IWspHandler) fOwner;
      switch (fType) {
      case defaultGen :
        fRootSource = vWspHandler.getWspDefinition().getSrcRootGen();
        break;
      case defaultContent :
        fRootSource = vWspHandler.getWspDefinition().getSrcRootContent();
        break;
        
      default:
        break;
      }
    }
    
    return fRootSource;
  }

  @Override
  public void publishDefinition(ContentHandler pContentHandler) throws SAXException {
    HXmlParserAttributes vAtts = new HXmlParserAttributes(2);
    vAtts.hAdd("", "type", "type", DefaultWspSrcSystemLoader.class.getName());
    // The target is written as the constant name, for example "defaultGen", which the string
    // constructor accepts back unchanged.
    vAtts.hAdd("", "target", "target", fType.name());
    pContentHandler.startElement("", "source", "source", vAtts);
    pContentHandler.endElement("", "source", "source");
  }

  
}
