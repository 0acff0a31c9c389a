/*
 * Writes a dialog page to its destination file through a writer that resolves dynamic includes,
 * and holds named buffers in the dialog's generator context. These buffers are a namespace map,
 * script and style maps, and script and style link sets. Subclasses fill the buffers from the
 * page's info entries and emit them when an `inc=` marker is resolved. `producePage` picks the
 * encoding from the page's content-type and points the generator at the destination and dialog
 * before calling `xWritePage`. It always closes the output and clears every context buffer
 * afterwards. The buffers must be prepared before they are filled or resolved, because the fill
 * and resolve methods read them without creating them.
 */
package com.velvevo.m.ge.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.fw.util.mime.HMimeMgr;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class BasePage implements IProducerPage {
  
  // Les buffers Xhtml
  public static final String BUFFER_NS = "ns";
  /**
   * Key of a map from script name to inline script text; the other keys follow the same pattern,
   * with the two link keys holding sets of URLs.
   */
  public static final String BUFFER_JS = "js";
  public static final String BUFFER_JS_LINK = "js.link";
  public static final String BUFFER_CSS = "css";
  public static final String BUFFER_CSS_LINK = "css.link";

  /**
   * Set by init; producePage and subclasses use it to resolve sources and register include
   * resolvers.
   */
  protected IGenerator fGenerator = null;
  protected String fUrn = null;
  /**
   * When true, hIsEqualExport treats two exports as equal only if their dialog hierarchies hold
   * the same objects.
   */
  protected boolean fDialogHierContextual = false;
  /**
   * Returned by getStep; stays 0 unless the priority attribute holds a parsable integer.
   */
  protected int fPriority = 0;
 
  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributes) throws Exception{
    fGenerator = pGenerator;
    fUrn = pUrn;
    if ((pAttributes != null)){
      // hGetBooleanEvalTrue turns the attribute text into a boolean, and the result is kept for
      // hIsEqualExport.
      fDialogHierContextual = HDonneeUtils.hGetBooleanEvalTrue(pAttributes.getValue("dialogHierContextual"));
      String vPriority = pAttributes.getValue("priority");
      if ((vPriority != null) && (vPriority.length() > 0)) {
        // A priority that does not parse, e.g. "high", is ignored and the earlier value is kept.
        try {fPriority=Integer.parseInt(vPriority);} catch (Exception e){}
      }
    }
    return null;
  }

  /** Sous un générateur com.velvevo.m.ge.generator : l'urn et les attributs sont lus de même, la sous-classe garde le générateur. */
  @Override
  public ContentHandler init(String pUrn, com.velvevo.m.ge.generator.IGenerator pGenerator, Attributes pAttributes) throws Exception{
    return init(pUrn, (IGenerator) null, pAttributes);
  }
  
  @Override
  public void producePage(IWADialogExport pDialogPage) throws Exception {
    // Only HDialogPages exports are produced; any other export returns without writing anything.
    if (!(pDialogPage instanceof HDialogPages)) return;
    IDynamicFile vPageToBuild = pDialogPage.hGetPageRes();
    HDialogPages vDialogPage = (HDialogPages)pDialogPage;
    String vContentType = vDialogPage.hGetZone("content-type");
    String vEncoding = "UTF-8";
    if ((vContentType != null) && (vContentType.length() > 0)) {
      // The charset comes from the content-type zone, e.g. "text/html; charset=ISO-8859-1", and
      // falls back to UTF-8 when none can be read.
      vEncoding = HMimeMgr.hGetCharsetFromContentType(vContentType);
      if ((vEncoding == null) || (vEncoding.length() == 0)) vEncoding = "UTF-8";
    }
    // The generator's current destination and dialog are set before writing, so resolvers and
    // sources used while writing work against this page.
    fGenerator.wSetCurrentPubFile(null);
    fGenerator.wSetCurrentDestUri(vPageToBuild.getDestUri());
    fGenerator.wSetCurrentDialog(vDialogPage);
    OutputStream vStream = vPageToBuild.getDestFile().hGetOutputStream();
    // A null stream skips the write entirely, and in that case the context buffers are not cleared
    // either.
    if (vStream != null) {
      //Ca va permettre d'ajouter facilement les inclusions dynamiques.
      DynamicInclWriter vWriter = null;
      try{
        vWriter = new DynamicInclWriter(new OutputStreamWriter(vStream, vEncoding), vDialogPage);
        fGenerator.wAddInclResolver(vWriter);
        this.xWritePage(vDialogPage, vWriter, vEncoding);
      } finally {
        // Closing the writer also closes the stream; the stream is closed directly only when the
        // writer was never built, e.g. because OutputStreamWriter rejected the encoding.
        if (vWriter != null) {//pour si ils utilise.
           vWriter.close();
        } else {
          vStream.close();
        }
        ((HContextGenerator)vDialogPage.hGetContext()).clearAllBuffers();
      }
    }
  }

  @Override
  public int getStep() {
    return fPriority;
  }
  
  /**
   * Default body: writes the main zone of the current page straight to the resolving writer, with
   * no buffering.
   */
  protected void xWritePage(HDialogPages pDialogPage, DynamicInclWriter pWriter, String pEncoding) throws Exception{
    pDialogPage.hGetPageCourante().hGetZone("mainZone").writeValue(pWriter, pDialogPage, pDialogPage.hGetAgent(), null);
  }

  
  //---------------------------------------------
  //
  //              Buffers       
  //
  //---------------------------------------------
  
  
  /* 
  Comment utiliser des buffers ?
  
  Avant l'écriture, prépare les buffers (vide ou remplis si besoin) :
    prepareNsBuffer(vDialogPage) // xhtml, html
    prepareXhtmlBuffers(vDialogPage) // xhtml
    prepareHtmlBuffers(vDialogPage) // html
  Dans xWritePage
    Remplit les buffers à partir d'une page dialog (potentiellement differente de la base de construction initiale du buffer - peut permettre de produire certain buffer en avance, puis d'accumuler puis remplir)
      addInfo2NsBuffer(vDialogPage) // xhtml, html    
      addInfo2XhtmlBuffers(vDialogPage) // xhtml
      addInfo2HtmlBuffers(vDialogPage) // html
  pour résoudre :
    resolveXhtmlInc(vInc, pWriter, pDialog) // xhtml, html   
    resolveHtmlInc(vInc, pWriter, pDialog) // html
  */
    
  public Map prepareNsBuffer(HDialogPages pDialogPage){   
    // Reuses the map already stored in the context, emptied so that entries from an earlier page
    // do not carry over, or creates and stores one.
    HContextGenerator vContext = (HContextGenerator)pDialogPage.hGetContext();
    Map vNsBuffer = (Map)vContext.getBuffer(BUFFER_NS);
    if (vNsBuffer == null){
      vNsBuffer= new HashMap();
      vContext.putBuffer(BUFFER_NS, vNsBuffer);
    } else {
      vNsBuffer.clear();
    }
    return vNsBuffer;
  }
  
  /**
   * Makes sure the js and css maps and the two link sets exist in the context and are empty;
   * addInfo2XhtmlBuffers and resolveXhtmlInc depend on this.
   */
  public void prepareXhtmlBuffers(HDialogPages pDialogPage){
    HContextGenerator vContext = (HContextGenerator)pDialogPage.hGetContext();
    //js
    Map vMapBuffer = (Map)vContext.getBuffer(BUFFER_JS);
    if (vMapBuffer == null){
      vMapBuffer= new HashMap();
      vContext.putBuffer(BUFFER_JS, vMapBuffer);
    } else {
      vMapBuffer.clear();
    }
    //css
    vMapBuffer = (Map)vContext.getBuffer(BUFFER_CSS);
    if (vMapBuffer == null){
      vMapBuffer= new HashMap();
      vContext.putBuffer(BUFFER_CSS, vMapBuffer);
    } else {
      vMapBuffer.clear();
    }
    //js.link
    Set vSetBuffer = (Set)vContext.getBuffer(BUFFER_JS_LINK);
    if (vSetBuffer == null){
      vSetBuffer = new HashSet();
      vContext.putBuffer(BUFFER_JS_LINK, vSetBuffer);
    } else {
      vSetBuffer.clear();
    }
    //css.link
    vSetBuffer = (Set)vContext.getBuffer(BUFFER_CSS_LINK);
    if (vSetBuffer == null){
      vSetBuffer = new HashSet();
      vContext.putBuffer(BUFFER_CSS_LINK, vSetBuffer);
    } else {
      vSetBuffer.clear();
    }
  }
  
  /**
   * Hook left empty here; HTML pages need no buffer set up at this level.
   */
  public void prepareHtmlBuffers(HDialogPages pDialogPage){   
  }
  
  public void addInfo2NsBuffer(HDialogPages pDialogPage) throws Exception{
    // Read without creating it, so prepareNsBuffer must have run for this context first.
    Map vBuffer = (Map)((HContextGenerator)pDialogPage.hGetContext()).getBuffer(BUFFER_NS);
    Iterator vIt = pDialogPage.hGetPageCourante().hGetInfoEntries();
    while (vIt.hasNext()) {
      Map.Entry vEntry = (Map.Entry) vIt.next();
      String vCode = (String) vEntry.getKey();
      // Matches keys of the form "ns:<anything>"; the value is split at its first '=', so "a=b=c"
      // stores key "a" with value "b=c", and a value with no '=' is skipped.
      if ((vCode.length() > BUFFER_NS.length()) && (vCode.charAt(BUFFER_NS.length()) == ':') && vCode.startsWith(BUFFER_NS)) {
        String vVal = ((IHDonnee) vEntry.getValue()).hGetValue(pDialogPage, pDialogPage.hGetAgent(), null);
        int vIdx = vVal.indexOf('=');
        if (vIdx >= 0) vBuffer.put(vVal.substring(0, vIdx), vVal.substring(vIdx + 1));
      }
    }
  }  
  
  public void addInfo2XhtmlBuffers(HDialogPages pDialogPage) throws Exception{
    HContextGenerator vContext = (HContextGenerator)pDialogPage.hGetContext();
    Iterator vIt = pDialogPage.hGetPageCourante().hGetInfoEntries();
    while (vIt.hasNext()) {
      Map.Entry vEntry = (Map.Entry) vIt.next();
      String vCode = (String) vEntry.getKey();
      int vLen = vCode.length();
      int vLenK = "js".length();
      // Keys are tested as "js:", "css:", "js.link:", "css.link:"; "js.link:x" is not taken as js
      // because its third character is '.', not ':'.
      if ((vLen > vLenK) && (vCode.charAt(vLenK) == ':') && vCode.startsWith("js")) {
        ((Map)vContext.getBuffer(BUFFER_JS)).put(vCode.substring(vLenK+1), ((IHDonnee) vEntry.getValue()).hGetValue(pDialogPage, pDialogPage.hGetAgent(), null));
      } else {
        vLenK = "css".length();
        if ((vLen > vLenK) && (vCode.charAt(vLenK) == ':') && vCode.startsWith("css")) {
          ((Map)vContext.getBuffer(BUFFER_CSS)).put(vCode.substring(vLenK+1), ((IHDonnee) vEntry.getValue()).hGetValue(pDialogPage, pDialogPage.hGetAgent(), null));
        } else {
          vLenK = BUFFER_JS_LINK.length();
          if ((vLen > vLenK) && (vCode.charAt(vLenK) == ':') && vCode.startsWith(BUFFER_JS_LINK)) {
            ((Collection)vContext.getBuffer(BUFFER_JS_LINK)).add(((IHDonnee) vEntry.getValue()).hGetValue(pDialogPage, pDialogPage.hGetAgent(), null));
          } else {
            vLenK = BUFFER_CSS_LINK.length();
            if ((vLen > vLenK) && (vCode.charAt(vLenK) == ':') && vCode.startsWith(BUFFER_CSS_LINK)) {
              ((Collection)vContext.getBuffer(BUFFER_CSS_LINK)).add(((IHDonnee) vEntry.getValue()).hGetValue(pDialogPage, pDialogPage.hGetAgent(), null));
            }
          }
        }
      }
    }
  }  
  
  /**
   * Hook left empty here, matching prepareHtmlBuffers.
   */
  public void addInfo2HtmlBuffers(HDialogPages pDialogPage) throws Exception{
  }  
  
  public boolean resolveXhtmlInc(String pIncl, Writer pWriter, IHDialog pDialog) throws Exception{
    HContextGenerator vContext = (HContextGenerator)pDialog.hGetContext();
    // The first four characters are skipped without checking them, and HtmlPage.resolveIncl passes
    // only "inc=" markers; e.g. "inc=js.link" gives length 7, matching BUFFER_JS_LINK.
    int vLen = pIncl.length() - 4;
    int vLenK = "js".length();
    // Inline scripts are written one per line in the map's iteration order, which is a HashMap's
    // order rather than the order in which they were added.
    if ((vLen == vLenK) && pIncl.regionMatches(4, BUFFER_JS, 0, vLenK)) {
      Map vBuffer = (Map)vContext.getBuffer(BUFFER_JS);
      Iterator vIt = vBuffer.values().iterator();
      while (vIt.hasNext()){
        String vScript = (String)vIt.next();
        pWriter.write(vScript);
        pWriter.write('\n');
      }
      return true;
    } else {
      vLenK = BUFFER_JS_LINK.length();
      // Each URL becomes a script tag, written with no separator between tags.
      if ((vLen == vLenK) && pIncl.regionMatches(4, BUFFER_JS_LINK, 0, vLenK)) {
      Set vBuffer = (Set)vContext.getBuffer(BUFFER_JS_LINK);
      Iterator vIt = vBuffer.iterator();
      while (vIt.hasNext()){
        String vUrl = (String)vIt.next();
        pWriter.write("<script src=\"");
        pWriter.write(vUrl);
        pWriter.write("\"></script>");
      }
        return true;
      } else {
        vLenK = BUFFER_CSS.length();
        if ((vLen == vLenK) && pIncl.regionMatches(4, BUFFER_CSS, 0, vLenK)) {
          Map vBuffer = (Map)vContext.getBuffer(BUFFER_CSS);
          Iterator vIt = vBuffer.values().iterator();
          while (vIt.hasNext()){
            String vCss = (String)vIt.next();
            pWriter.write(vCss);
            pWriter.write('\n');
          }
          return true;
        } else {
          vLenK = BUFFER_CSS_LINK.length();
          if ((vLen == vLenK) && pIncl.regionMatches(4, BUFFER_CSS_LINK, 0, vLenK)) {
            Set vBuffer = (Set)vContext.getBuffer(BUFFER_CSS_LINK);
            Iterator vIt = vBuffer.iterator();
            while (vIt.hasNext()){
              String vUrl = (String)vIt.next();
              pWriter.write("<link rel=\"stylesheet\" href=\"");
              pWriter.write(vUrl);
              pWriter.write("\" type=\"text/css\"/>");
            }
            return true;
          } // fin css link
        } // fin css
      } // fin js link
    } // fin js
    // Any other name, including "ns", is not resolved here, and false is returned.
    return false;
  }
  
  /**
   * HTML pages resolve the same four buffer names as XHTML pages.
   */
  public boolean resolveHtmlInc(String pIncl, Writer pWriter, IHDialog pDialog) throws Exception{
    return this.resolveXhtmlInc(pIncl, pWriter, pDialog);
  }

  @Override
  public String hGetUrn(){
    return fUrn;
  }
  
  public boolean hIsEqualExport(IWADialogExport pDialog1, IWADialogExport pDialog2){
    // Without the flag every pair of exports counts as equal.
    if (fDialogHierContextual){
      List vHier1 = pDialog1.hGetHier();
      List vHier2 = pDialog2.hGetHier();
      if (vHier1.size() != vHier2.size()) return false;
      for (int i = 0; i < vHier1.size(); i++) {
        // Entries are compared by identity, so equal but distinct objects at the same position
        // make the hierarchies differ.
        if (vHier1.get(i) != vHier2.get(i)) return false;
      }
    }
    return true;
  }
  
  /**
   * Returns null at this level.
   */
  public String hGetExtension(IWADialogExport pDialog){
    return null;
  }

}
