/*
 * Rebuilds an XslFilterSrcSystem from the SAX events written by its publishDefinition. The root
 * element creates the system and a generic nested loader. A binding element opens the current
 * binding, which uriMatching and xsltConfig then fill. Each stylesheet element hands its children
 * to the nested loader, and on its end tag the resulting system is attached with the stored path.
 * Any other element goes to the wrapper base class.
 */
package eu.velvevo.src.impl.xslfilter;

import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;
import com.velvevo.src.system.SrcSystemWrapperLoaderBase;

import org.xml.sax.Attributes;

public class XslFilterSrcSystemLoader extends SrcSystemWrapperLoaderBase {

  public static final String TAG_BINDING = "binding";
  public static final String TAG_URIMATCHING = "uriMatching";
  public static final String ATT_REGEXP = "regexp";
  public static final String TAG_XSLTCONFIG = "xsltConfig";
  public static final String ATT_PROCESSOR = "processor";
  public static final String TAG_FOREIGN2SC = "xslForeign2Sc";
  public static final String TAG_SC2FOREIGN = "xslSc2Foreign";
  public static final String ATT_PATH = "path";
  public static final String ATT_VIEWASFILEPATH = "viewAsFilePath";
  /**
   * Set from a binding start tag to its end tag; the uriMatching, xsltConfig and stylesheet tags
   * rely on an enclosing binding.
   */
  protected XslFilterSrcSystem.Binding fCurrentBinding = null;
  protected ISrcSystemLoader fXslSrcLoader = null;
  /**
   * Captured at the start tag and used at the end tag, because the nested loader consumes the
   * children in between.
   */
  protected String fCurrentPath = null;

  @Override
  protected boolean xStartElement(String pUri, String pLName, String pQName, Attributes pAtt) throws Exception{
    if(isRootElt()){
      fCurrentSystem = new XslFilterSrcSystem();
      // One nested loader serves both stylesheet directions; each end tag reads its current
      // system.
      fXslSrcLoader = SrcSystemFactory.newGenericSourceSystemLoader(getOwner(), fCurrentDocSource);
      ((XslFilterSrcSystem)fCurrentSystem).setViewAsFilePath(pAtt.getValue(ATT_VIEWASFILEPATH));
      return true;
    }
    if(pLName == TAG_BINDING){
      fCurrentBinding = ((XslFilterSrcSystem)fCurrentSystem).createNewBinding();
    } else
    if(pLName == TAG_URIMATCHING){
      String v = pAtt.getValue(ATT_REGEXP);
      fCurrentBinding.addUriMatching(v);
    } else
    if(pLName == TAG_XSLTCONFIG){
      fCurrentBinding.setProcessor(pAtt.getValue(ATT_PROCESSOR));
    } else
    if((pLName == TAG_SC2FOREIGN) || (pLName == TAG_FOREIGN2SC)){
      fCurrentPath = pAtt.getValue(ATT_PATH);
      // The children of this element describe the source system that holds the stylesheet, so they
      // are routed to the nested loader.
      fXslSrcLoader.initSaxHandlerForChildren(getXMLReader());
    } else {
      // Unknown elements, such as the wrapped sub source, are handled by the base class, whose
      // result is returned unchanged.
      return super.xStartElement(pUri, pLName, pQName, pAtt);
    }
    return true;
  }

  @Override
  protected void xEndElement(String pUri, String pLName, String pQName) throws Exception{
    if(pLName == TAG_BINDING){
      fCurrentBinding = null;
    } else
    if(pLName == TAG_SC2FOREIGN){
      // The end tag is where the nested loader has finished building the stylesheet source, so it
      // is only read here.
      fCurrentBinding.setSc2ForeignSrc(fXslSrcLoader.getSrcSystem(), fCurrentPath);
    } else
    if(pLName == TAG_FOREIGN2SC){
      fCurrentBinding.setForeign2ScSrc(fXslSrcLoader.getSrcSystem(), fCurrentPath);
    } else {
      super.xEndElement(pUri, pLName, pQName);
    }
  }

}
