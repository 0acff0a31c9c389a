/*
 * Resolves a workspace's starting source node from its owner's definition and publishes its own
 * configuration as XML. The owner is either an IWspHandler, whose definition is used, or is cast
 * directly to IWspDefinition. The Target picks the content root or the generation root. That node
 * is looked up once on first use and then cached.
 */
package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.SrcSystemBase;

import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.xml.utils.SaxAttributes;

import org.xml.sax.ContentHandler;

/**
 * La source de contenu par défaut d'un wsp.<br>
 * Par défaut c'est "content".
 */
public class DefaultWspSrcSystem extends SrcSystemBase {
  
  public enum Target { defaultContent, defaultGen }
 
  
  protected Target fType = Target.defaultContent;
  
  protected ISrcNode fRootSource = null;
  
  public DefaultWspSrcSystem(String pTarget) {
    // Null or empty keeps defaultContent, and "content" also maps to defaultContent. Any other
    // string goes through Target.valueOf, so "defaultGen" selects the generation root and an
    // unknown name throws IllegalArgumentException.
    if(pTarget != null && pTarget.length() > 0) {
      if(pTarget.equals("content")) fType = Target.defaultContent;
      else fType = Target.valueOf(pTarget);
    }
  }

  public DefaultWspSrcSystem(Target pTarget) {
    fType = pTarget;
  }

  @Override
  public ISrcNode getStartSrcNode() {
    // The cache holds only a non-null result, so a definition that returns null is asked again on
    // the next call.
    if(fRootSource == null) {
      IWspDefinition vWspDef;
      if(fOwner instanceof IWspHandler) vWspDef =  ((IWspHandler)fOwner).getWspDefinition();
      else vWspDef = (IWspDefinition)fOwner;
      switch (fType) {
        case defaultContent :
          fRootSource = vWspDef.getSrcRootContent();
          break;
        case defaultGen:
          fRootSource = vWspDef.getSrcRootGen();
          break;
        default:
      }
    }
    return fRootSource;
  }
  
  @Override
  public void publishDefinition(ContentHandler pHandler) throws Exception {
    SaxAttributes vAtts = new SaxAttributes(2);
    vAtts.add("", "type", "type", DefaultWspSrcSystemLoader.class.getName());
    // The enum name is written, so defaultContent is published as "defaultContent", never
    // "content". The string constructor accepts both spellings.
    vAtts.add("", "target", "target", fType.name());
    pHandler.startElement("", "source", "source", vAtts);
    pHandler.endElement("", "source", "source");
  }
  
}
