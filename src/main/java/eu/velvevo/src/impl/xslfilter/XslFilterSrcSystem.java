/*
 * Wraps a sub source system so that source nodes can be filtered through XSLT stylesheets chosen
 * per node URI. The filter keeps an ordered list of bindings. Each binding holds regex URI rules,
 * an optional XSLT processor class name, and up to two stylesheet locations, one per direction,
 * each given as a source system plus a path. The stylesheets are compiled lazily into cached
 * Templates. getStartSrcNode wraps the sub system's start node in an XslFilterSrcNode. getBinding
 * picks the first binding with a matching rule. publishDefinition writes the whole configuration
 * back as SAX events, using the tag and attribute names that XslFilterSrcSystemLoader reads.
 */
package eu.velvevo.src.impl.xslfilter;

import com.velvevo.s.fw.util.xml.HXmlParserAttributes;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.system.ISrcSystem;
import com.velvevo.src.system.SrcSystemWrapperBase;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;

public class XslFilterSrcSystem extends SrcSystemWrapperBase {

  /**
   * The string setter resolves these with valueOf, so a configured value must spell a constant
   * exactly, case included, or it throws IllegalArgumentException.
   */
  public enum ViewAsFilePath {
    foreign, sc, none
  }

  public static class UriMatching {
    /**
     * Regexp qui filtre les uri supportées par le binding.
     */
    protected Pattern fRegExp = null;

    public UriMatching(Pattern pRegExp){
      fRegExp = pRegExp;
    }

    /**
     * Uses matches(), so the whole URI must fit the pattern: ".*\.xml" accepts "a/b.xml", while
     * "xml" alone does not.
     */
    public boolean isMatch(ISrcNode pSrcNode){
      return fRegExp.matcher(pSrcNode.getSrcUri()).matches();
    }

    public void publishDefinition(ContentHandler pHandler, HXmlParserAttributes pAttr) throws Exception{
      // The attribute buffer is shared with the caller, so it is cleared before this element's
      // single attribute is added.
      pAttr.hReset();
      pAttr.hAdd("", XslFilterSrcSystemLoader.ATT_REGEXP, XslFilterSrcSystemLoader.ATT_REGEXP, fRegExp.pattern());
      pHandler.startElement("", XslFilterSrcSystemLoader.TAG_URIMATCHING, XslFilterSrcSystemLoader.TAG_URIMATCHING, pAttr);
      pHandler.endElement("", XslFilterSrcSystemLoader.TAG_URIMATCHING, XslFilterSrcSystemLoader.TAG_URIMATCHING);

    }

  }

  /**
   * An inner class, so instances are normally made through createNewBinding, which also registers
   * them in fBindings.
   */
  public class Binding {
    protected List<UriMatching> fMatchRules = new ArrayList<UriMatching>();
    protected ISrcSystem fSc2ForeignSystem = null;
    protected String fSc2ForeignPath = null;
    protected ISrcSystem fForeign2ScSystem = null;
    protected String fForeign2ScPath = null;
    protected String fProcessor = null;
    protected Templates fSc2ForeignXsl = null;
    protected Templates fForeign2ScXsl = null;

    /**
     * Returns true at the first rule that matches; a binding with no rules never matches.
     */
    public boolean isMatch(ISrcNode pSrcNode){
      for(UriMatching match : fMatchRules){
        if(match.isMatch(pSrcNode)){
          return true;
        }
      }
      return false;
    }

    public void addUriMatching(String pRegExp){
      UriMatching match = new UriMatching(Pattern.compile(pRegExp));
      fMatchRules.add(match);
    }

    public void setProcessor(String p){
      fProcessor = p;
    }

    public void setForeign2ScSrc(ISrcSystem pSrcSystem, String pPath){
      fForeign2ScSystem = pSrcSystem;
      fForeign2ScPath = pPath;
    }

    public void setSc2ForeignSrc(ISrcSystem pSrcSystem, String pPath){
      fSc2ForeignSystem = pSrcSystem;
      fSc2ForeignPath = pPath;
    }

    /**
     * Returns null when no foreign-to-sc source was set; otherwise it compiles once and returns
     * the cached Templates, and a failed compile leaves the cache empty so the next call tries
     * again.
     */
    public Templates getForeign2ScXsl() throws Exception{
      if(fForeign2ScXsl == null && fForeign2ScSystem != null){
        TransformerFactory factory = null;
        if(fProcessor != null && fProcessor.length() > 0){
          // A non-empty processor name must be a TransformerFactory subclass with a no-arg
          // constructor, loaded by reflection; otherwise the bundled factory is used.
          factory = (TransformerFactory)Class.forName(fProcessor).newInstance();
        }
        if(factory == null) factory = new TransformerFactoryImpl();
        ISrcNode nodeXsl = SrcFeaturePaths.findNodeByPath(fForeign2ScSystem.getStartSrcNode(), fForeign2ScPath, false);
        // The resolver is rooted at the stylesheet node, so relative imports and includes resolve
        // inside the same source system.
        factory.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(nodeXsl, null));
        fForeign2ScXsl = factory.newTemplates(new StreamSource(nodeXsl.newInputStream(false), SrcFeaturePaths.getXmlSystemId(nodeXsl)));
      }
      return fForeign2ScXsl;
    }

    /**
     * Mirror of getForeign2ScXsl for the sc-to-foreign direction, with its own cache and source.
     */
    public Templates getSc2ForeignXsl() throws Exception{
      if(fSc2ForeignXsl == null && fSc2ForeignSystem != null){
        TransformerFactory factory = null;
        if(fProcessor != null && fProcessor.length() > 0){
          factory = (TransformerFactory)Class.forName(fProcessor).newInstance();
        }
        if(factory == null) factory = new TransformerFactoryImpl();
        ISrcNode nodeXsl = SrcFeaturePaths.findNodeByPath(fSc2ForeignSystem.getStartSrcNode(), fSc2ForeignPath, false);
        factory.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(nodeXsl, null));
        fSc2ForeignXsl = factory.newTemplates(new StreamSource(nodeXsl.newInputStream(false), SrcFeaturePaths.getXmlSystemId(nodeXsl)));
      }
      return fSc2ForeignXsl;
    }

    public void publishDefinition(ContentHandler pHandler, HXmlParserAttributes pAttr) throws Exception{
      pAttr.hReset();
      // Emits, in order, the uriMatching elements, xsltConfig only for a non-empty processor, then
      // xslForeign2Sc and xslSc2Foreign, each wrapping the nested source definition.
      pHandler.startElement("", XslFilterSrcSystemLoader.TAG_BINDING, XslFilterSrcSystemLoader.TAG_BINDING, pAttr);
      for(UriMatching match : fMatchRules){
        match.publishDefinition(pHandler, pAttr);
      }
      if(fProcessor != null && fProcessor.length() > 0){
        pAttr.hReset();
        pAttr.hAdd("", XslFilterSrcSystemLoader.ATT_PROCESSOR, XslFilterSrcSystemLoader.ATT_PROCESSOR, fProcessor);
        pHandler.startElement("", XslFilterSrcSystemLoader.TAG_XSLTCONFIG, XslFilterSrcSystemLoader.TAG_XSLTCONFIG, pAttr);
        pHandler.endElement("", XslFilterSrcSystemLoader.TAG_XSLTCONFIG, XslFilterSrcSystemLoader.TAG_XSLTCONFIG);
      }
      if(fForeign2ScSystem != null){
        pAttr.hReset();
        pAttr.hAdd("", XslFilterSrcSystemLoader.ATT_PATH, XslFilterSrcSystemLoader.ATT_PATH, fForeign2ScPath);
        pHandler.startElement("", XslFilterSrcSystemLoader.TAG_FOREIGN2SC, XslFilterSrcSystemLoader.TAG_FOREIGN2SC, pAttr);
        fForeign2ScSystem.publishDefinition(pHandler);
        pHandler.endElement("", XslFilterSrcSystemLoader.TAG_FOREIGN2SC, XslFilterSrcSystemLoader.TAG_FOREIGN2SC);
      }
      if(fSc2ForeignSystem != null){
        pAttr.hReset();
        pAttr.hAdd("", XslFilterSrcSystemLoader.ATT_PATH, XslFilterSrcSystemLoader.ATT_PATH, fSc2ForeignPath);
        pHandler.startElement("", XslFilterSrcSystemLoader.TAG_SC2FOREIGN, XslFilterSrcSystemLoader.TAG_SC2FOREIGN, pAttr);
        fSc2ForeignSystem.publishDefinition(pHandler);
        pHandler.endElement("", XslFilterSrcSystemLoader.TAG_SC2FOREIGN, XslFilterSrcSystemLoader.TAG_SC2FOREIGN);
      }
      pHandler.endElement("", XslFilterSrcSystemLoader.TAG_BINDING, XslFilterSrcSystemLoader.TAG_BINDING);
    }
  }

  /**
   * Order matters: getBinding returns the first match, so earlier bindings win over later ones.
   */
  protected List<Binding> fBindings = new ArrayList<Binding>();
  /**
   * Left at none, the viewAsFilePath attribute is omitted when publishing.
   */
  protected ViewAsFilePath fViewAsFilePath = ViewAsFilePath.none;

  public Binding createNewBinding(){
    Binding newBinding = new Binding();
    fBindings.add(newBinding);
    return newBinding;
  }

  public void setViewAsFilePath(ViewAsFilePath pPath){
    fViewAsFilePath = pPath;
  }

  public void setViewAsFilePath(String pPath){
    // Null or empty falls back to none; for example "sc" gives ViewAsFilePath.sc.
    if(pPath == null || pPath.length() == 0) fViewAsFilePath =  ViewAsFilePath.none;
    else fViewAsFilePath = ViewAsFilePath.valueOf(pPath);
  }

  @Override
public void publishDefinition(ContentHandler pHandler) throws Exception{
    // Sized for type and viewAsFilePath. The buffer is then reused and reset by each binding,
    // which is safe only because the source element is started before the loop.
    HXmlParserAttributes attr = new HXmlParserAttributes(2);
    attr.hAdd("", "type", "type", XslFilterSrcSystemLoader.class.getName());
    if(fViewAsFilePath != ViewAsFilePath.none){
      attr.hAdd("", XslFilterSrcSystemLoader.ATT_VIEWASFILEPATH, XslFilterSrcSystemLoader.ATT_VIEWASFILEPATH, fViewAsFilePath.name());
    }
    pHandler.startElement("", "source", "source", attr);
    for(Binding binding : fBindings){
      binding.publishDefinition(pHandler, attr);
    }
    // The wrapped system's definition goes last, still inside the source element.
    fSubSourceSystem.publishDefinition(pHandler);
    pHandler.endElement("", "source", "source");
  }

  @Override
  public ISrcNode getStartSrcNode() throws Exception {
    ISrcNode sub = fSubSourceSystem.getStartSrcNode();
    return new XslFilterSrcNode(this, sub);
  }

  /**
   * Returns null when no binding matches the node.
   */
  public Binding getBinding(XslFilterSrcNode pSrcNode){
    for(Binding binding : fBindings){
      if(binding.isMatch(pSrcNode)){
        return binding;
      }
    }
    return null;
  }

  public File createTmpFile(XslFilterSrcNode pSrcNode) throws Exception{
    // The node name becomes the temp-file prefix, which createTempFile rejects if shorter than
    // three characters; the null suffix gives ".tmp" and the null directory the default temp dir.
    File f = File.createTempFile(pSrcNode.getSrcName(), null, null);
    f.deleteOnExit();
    return f;
  }

}
