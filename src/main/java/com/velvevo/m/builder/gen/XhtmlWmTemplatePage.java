/*
 * Renders a template page by writing its "mainZone" into a character buffer and then copying it to
 * the page writer. While that zone is written, this object is registered as the include resolver,
 * so each "inc=..." directive becomes a style or script block, link tags, or a zone call. A zone
 * call can be wrapped in an executeXsl call whose stylesheet is built from fragment buffers and
 * written as a separate file beside the destination page. xWritePage creates those buffers in the
 * generator context before rendering and removes them afterwards, so the include resolution that
 * reads them must happen during the render. The page buffer and the map of exported stylesheets
 * are instance state and are reset on every page.
 */
package com.velvevo.m.builder.gen;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPathListXml;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IDynamicFile;
import com.velvevo.m.ge.pages.BasePage;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.m.ge.pages.IInclResolver;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XhtmlWmTemplatePage extends BasePage implements IInclResolver {
  public static final String BUFFER_XSLFRAGMENTONZONE = "xslFragmentOnZone.";
  public static final String BUFFER_XSLFRAGMENTONZONE_NS = "xslFragmentOnZone_Ns.";
  public static final String BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX = "xslFragmentOnZone_ExcludePrefix.";
  public static final String INC_ZONE = "zone.";
  
  /**
   * Holds the rendered main zone until it is copied to the writer; it is emptied before and after
   * each render.
   */
  HBufferStreamChar fWriterBuf = new HBufferStreamChar();
  /**
   * Maps a generated stylesheet file name (for example "_k_html.xsl") to its resolved URL, so each
   * key and output-method pair is written only once per page.
   */
  Map fPostXslExported = new HashMap();
  
  @Override
  protected void xWritePage(HDialogPages pDialogPage, DynamicInclWriter pWriter, String pEncoding) throws Exception {
    HContextGenerator vContext = (HContextGenerator) pDialogPage.hGetContext();
    // Cleared on each page, so every page writes its own stylesheet files instead of reusing URLs
    // from the previous page.
    fPostXslExported.clear();
    prepareXhtmlBuffers(pDialogPage);

    // alim context
    ArrayList vXslBuffers = new ArrayList();
    // "mainZone" always comes first; parseList appends the keys read from the "listPostXsl" zone
    // after it.
    vXslBuffers.add("mainZone");
    String vListPostXsl = pDialogPage.hGetPageCourante().hGetZone("listPostXsl").getString(pDialogPage, pDialogPage.hGetAgent(), pDialogPage.hGetParam());
    ZXPathListXml.parseList(vListPostXsl, vXslBuffers);
    // The count is taken before the loop, so only the original keys are visited and not the
    // entries appended inside it; for [mainZone, a] the list ends as [xslFragmentOnZone.mainZone,
    // xslFragmentOnZone.a, the _Ns and _ExcludePrefix keys of mainZone, then those of a], hence
    // the capacity of three times the count.
    int vCountBuffers = vXslBuffers.size();
    vXslBuffers.ensureCapacity(vCountBuffers * 3);
    for (int i = 0; i < vCountBuffers; i++) {
      String vKeyPostXsl = (String) vXslBuffers.get(i);
      String vKeyBuffer = BUFFER_XSLFRAGMENTONZONE.concat(vKeyPostXsl);
      // A repeated key finds its prefixed form already in the list, so its three buffers are
      // created only once.
      if (vXslBuffers.indexOf(vKeyBuffer) < 0) {
        vXslBuffers.set(i, vKeyBuffer);
        // Fragment and namespace buffers are maps and the exclude-prefix buffer is a set, matching
        // the casts in xIncludeWithPostXsl.
        vContext.putBuffer(vKeyBuffer, new HashMap());
        vKeyBuffer = BUFFER_XSLFRAGMENTONZONE_NS.concat(vKeyPostXsl);
        vXslBuffers.add(vKeyBuffer);
        vContext.putBuffer(vKeyBuffer, new HashMap());
        vKeyBuffer = BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX.concat(vKeyPostXsl);
        vXslBuffers.add(vKeyBuffer);
        vContext.putBuffer(vKeyBuffer, new HashSet());
      }
    }
    // on vide fWriterBuf et on set le writer
    fWriterBuf.hClose();
    // Registered before writeValue, so the include directives produced while the main zone renders
    // reach resolveIncl.
    pWriter.addInclResolver(this);
    try {
      // On ecrit la zone principale dans le buffer.
      pDialogPage.hGetPageCourante().hGetZone("mainZone").writeValue(fWriterBuf, pDialogPage, pDialogPage.hGetAgent(), null);
      // On ecrit le buffer dans le writer
      fWriterBuf.hWriteIn(pWriter);
    } finally {
      // Runs even if rendering throws, so the buffer is emptied and every name left in vXslBuffers
      // is removed from the context.
      fWriterBuf.hClose();
      for (int i = 0; i < vXslBuffers.size(); i++) {
        vContext.removeBuffer((String) vXslBuffers.get(i));
      }
    }
  }

  @Override
  public boolean resolveIncl(String pIncl, Writer pWriter, IHDialog pDialog) throws Exception {
    // Each entry contributes its value, or its key when the value is null, one per line in map
    // iteration order; unlike the script branches, this one does not sort. An empty buffer still
    // returns true and writes nothing.
    if (pIncl.equals("inc=css.withTag")) { // souhaite les styles uniquement
      Map vBuffer = (Map) ((HContextGenerator) pDialog.hGetContext()).getBuffer("css");
      if (vBuffer.size() > 0) {
        List vList = new ArrayList(vBuffer.size());
        int vLen = 0;
        for (Iterator vItEntry = vBuffer.entrySet().iterator(); vItEntry.hasNext();) {
          Map.Entry vEntry = (Map.Entry) vItEntry.next();
          String vVal = vEntry.getValue() != null ? vEntry.getValue().toString() : vEntry.getKey().toString();
          vList.add(vVal);
          vLen += vVal.length() + 1;
        }
        pWriter.write("<style type=\"text/css\">\n");
        for (int i = 0; i < vList.size(); i++) {
          pWriter.write((String) vList.get(i));
          pWriter.write('\n');
        }
        pWriter.write("</style>\n");
      }
      return true;
    } else if (pIncl.equals("inc=js.withTag")) { // souhaite les scripts uniquement
      // Inline scripts are sorted lexicographically before being written inside a single script
      // tag.
      Map vBuffer = (Map) ((HContextGenerator) pDialog.hGetContext()).getBuffer("js");
      if (vBuffer.size() > 0) {
        List vList = new ArrayList(vBuffer.size());
        for (Iterator vItEntry = vBuffer.entrySet().iterator(); vItEntry.hasNext();) {
          Map.Entry vEntry = (Map.Entry) vItEntry.next();
          String vVal = vEntry.getValue() != null ? vEntry.getValue().toString() : vEntry.getKey().toString();
          vList.add(vVal);
        }
        pWriter.write("<script type=\"text/JavaScript\" >\n");
        Collections.sort(vList);
        for (int i = 0; i < vList.size(); i++) {
          pWriter.write((String) vList.get(i));
          pWriter.write('\n');
        }
        pWriter.write("</script>\n");
      }
      return true;
    } else if (pIncl.equals("inc=css.link")) { // Souhaite les liens des css
      Collection vBuffer = (Collection) ((HContextGenerator) pDialog.hGetContext()).getBuffer("css.link");
      if (vBuffer.size() > 0) {
        Iterator vIt = vBuffer.iterator();
        while (vIt.hasNext()) {
          String vDestUrl = vIt.next().toString();
          // The href holds a template expression, so the URL is translated when the template is
          // evaluated; "a.css" gives href="$vGeneratorUtils.translatePubUri2DestUrl("a.css")".
          pWriter.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
          pWriter.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          pWriter.write(vDestUrl);
          pWriter.write("\")");
          pWriter.write("\"/>\n");
        }
      }
      return true;
    } else if (pIncl.equals("inc=js.link")) { // souhaite les liens des scripts
      Collection vBuffer = (Collection) ((HContextGenerator) pDialog.hGetContext()).getBuffer("js.link");
      if (vBuffer.size() > 0) {
        List vSortKeys = new ArrayList(vBuffer.size());
        List vUrls = new ArrayList(vBuffer.size());
        for (Iterator vIt = vBuffer.iterator(); vIt.hasNext();) {
          String vStr = vIt.next().toString();
          // "cleDeTri*url" : la cle de tri ordonne les scripts, "A" par defaut
          int vIdx = vStr.indexOf('*');
          String vKey = vIdx >= 0 ? vStr.substring(0, vIdx) : "A";
          int vOffset = Collections.binarySearch(vSortKeys, vKey);
          if (vOffset < 0) {
            // Converts a missing-key result, -(insertion point) - 1, back to the insertion point.
            vOffset = -vOffset - 1;
          }
          vSortKeys.add(vOffset, vKey);
          vUrls.add(vOffset, vIdx >= 0 ? vStr.substring(vIdx + 1) : vStr);
        }
        for (int i = 0; i < vUrls.size(); i++) {
          pWriter.write("<script type=\"text/JavaScript\" src=\"");
          pWriter.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          pWriter.write((String) vUrls.get(i));
          pWriter.write("\")");
          pWriter.write("\"></script>\n");
        }
      }
      // Sorted inline scripts from "js.postLink" are written after the linked scripts.
      Map vMap = (Map) ((HContextGenerator) pDialog.hGetContext()).getBuffer("js.postLink");
      if (vMap.size() > 0) {
        List vList = new ArrayList(vMap.size());
        for (Iterator vItEntry = vMap.entrySet().iterator(); vItEntry.hasNext();) {
          Map.Entry vEntry = (Map.Entry) vItEntry.next();
          String vVal = vEntry.getValue() != null ? vEntry.getValue().toString() : vEntry.getKey().toString();
          vList.add(vVal);
        }
        pWriter.write("<script type=\"text/JavaScript\" >\n");
        Collections.sort(vList);
        for (int i = 0; i < vList.size(); i++) {
          pWriter.write((String) vList.get(i));
          pWriter.write('\n');
        }
        pWriter.write("</script>\n");
      }
      return true;
    } else if (pIncl.startsWith("inc=zone.")) { // Demande d'une zone de la page
      String vZone = pIncl.substring("inc=zone.".length());
      String vKeyPostXsl = null;
      String vXslMethod = "xml";
      // pour ajout d'une xsl post templatage, decoder zone.keyPostXsl.xslMethod : si keyPostXsl est precise,
      // la zone est transformee par une xsl generee a partir des fragments du buffer de cette cle.
      int vIdx = vZone.indexOf('.');
      if (vIdx >= 0) {
        vKeyPostXsl = vZone.substring(vIdx + 1);
        vZone = vZone.substring(0, vIdx);
        vIdx = vKeyPostXsl.indexOf('.');
        if (vIdx >= 0) {
          vXslMethod = vKeyPostXsl.substring(vIdx + 1);
          vKeyPostXsl = vKeyPostXsl.substring(0, vIdx);          
        }
      }
      // On ecrit le code d'appel de la zone demandee.
      String vInc = "$vDialog.hGetZone(\"" + vZone + "\")";
      xIncludeWithPostXsl(vInc, pWriter, pDialog, vKeyPostXsl, vXslMethod);
      return true;
    } else if (pIncl.startsWith("inc=evalWm.")) {
      String vKeyPostXsl = pIncl.substring("inc=evalWm.".length());
      String vXslMethod = null;
      String vInc = null;
      int vIdx = vKeyPostXsl.indexOf('.');
      if (vIdx >= 0) {
        vXslMethod = vKeyPostXsl.substring(vIdx + 1);
        vKeyPostXsl = vKeyPostXsl.substring(0, vIdx);
        vIdx = vXslMethod.indexOf('.');
        if (vIdx >= 0) {
          vInc = vXslMethod.substring(vIdx + 1);
          vXslMethod = vXslMethod.substring(0, vIdx);          
        }
      }
      if (vInc != null && vInc.length() > 0) {
        xIncludeWithPostXsl(vInc, pWriter, pDialog, vKeyPostXsl, vXslMethod);
      }
      return true;
    }
    // Returning false leaves the directive to other resolvers or to the writer.
    return false; // Inconnu: On n'inclue rien
  }

  protected void xIncludeWithPostXsl(String pInc, Writer pWriter, IHDialog pDialog, String pKeyPostXsl, String XslMethod) throws Exception, IOException {
    Map vBuffer = null;
    // Without a key, or when the key has no non-empty fragment buffer, the expression is written
    // unchanged.
    if (pKeyPostXsl != null) {
      vBuffer = (Map)((HContextGenerator)pDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE.concat(pKeyPostXsl));
    }
    if (vBuffer != null && vBuffer.size() > 0) {
      String vFileName = "_" + pKeyPostXsl + "_" + XslMethod + ".xsl";
      String vUrl = (String) fPostXslExported.get(vFileName);
      if (vUrl == null) {
        // These buffers are assumed to exist whenever the fragment buffer does, since xWritePage
        // creates all three together.
        Map vNs = (Map) ((HContextGenerator) pDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE_NS.concat(pKeyPostXsl));
        Set vExcludePrefix = (Set) ((HContextGenerator) pDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX.concat(pKeyPostXsl));
        List vList = new ArrayList(vBuffer.size() * 2 + vNs.size() * 5 + vExcludePrefix.size() * 2 + 16);
        vList.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        vList.add(
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:lxslt=\"http://xml.apache.org/xslt\" xmlns:redirect=\"com.velvevo.xsldom.xalan.lib.Redirect\" xmlns:java=\"http://xml.apache.org/xslt/java\" ");

        for (Iterator vItEntry = vNs.entrySet().iterator(); vItEntry.hasNext();) {
          Map.Entry vEntry = (Map.Entry) vItEntry.next();
          String vPrefix = vEntry.getKey().toString();
          // The "#default" prefix becomes the default namespace declaration; any other prefix
          // becomes xmlns:prefix.
          if (vPrefix.equals("#default")) {
            vList.add("xmlns=\"");
            vList.add(vEntry.getValue().toString());
            vList.add("\" ");
          } else {
            vList.add("xmlns:");
            vList.add(vPrefix);
            vList.add("=\"");
            vList.add(vEntry.getValue().toString());
            vList.add("\" ");
          }
        }
        // Excluded prefixes are appended after redirect, java and lxslt within the same attribute.
        vList.add("extension-element-prefixes=\"redirect java lxslt ");
        for (Iterator vItEntry = vExcludePrefix.iterator(); vItEntry.hasNext();) {
          vList.add(vItEntry.next().toString());
          vList.add(" ");
        }
        vList.add("\">\n");
        vList.add("<xsl:output method=\"");
        vList.add(XslMethod);
        vList.add("\" indent=\"no\" omit-xml-declaration=\"yes\"/>\n");
        vList.add("<xsl:param name=\"vDialog\"/>\n");
        vList.add("<xsl:param name=\"vAgent\"/>\n");
        // Fragments are inserted in map iteration order, using the value, or the key when the
        // value is null.
        for (Iterator vItEntry = vBuffer.entrySet().iterator(); vItEntry.hasNext();) {
          Map.Entry vEntry = (Map.Entry) vItEntry.next();
          String vVal = vEntry.getValue() != null ? vEntry.getValue().toString() : vEntry.getKey().toString();
          vList.add(vVal);
          vList.add("\n");
        }
        // These closing templates copy elements, attributes, text, comments and processing
        // instructions, so nodes that no fragment matches pass through unchanged.
        vList.add("\t<xsl:template match=\"* | processing-instruction() | comment()\"><xsl:copy><xsl:apply-templates select=\"@*\"/><xsl:apply-overlays/><xsl:apply-templates/></xsl:copy></xsl:template>\n");
        vList.add("\t<xsl:template match=\"@* | text()\"><xsl:copy/></xsl:template>\n");
        vList.add("</xsl:stylesheet>\n");

        vUrl = xSecondaryPage2DestUrl(vFileName, vList, "UTF-8", pDialog);
        fPostXslExported.put(vFileName, vUrl);
      }
      // Produces text such as $(vGeneratorUtils.executeXsl("url", $vDialog.hGetZone("header"),
      // null)), which applies the stylesheet to the zone output at evaluation time.
      pWriter.write("$(vGeneratorUtils.executeXsl(\"");
      pWriter.write(vUrl);
      pWriter.write("\", ");
      pWriter.write(pInc);
      pWriter.write(", null))");
    } else {
      pWriter.write(pInc);
    }
  }

  protected String xSecondaryPage2DestUrl(String pExt, List pContent, String pEncoding, IHDialog pDialogPage) throws Exception {
    IDynamicFile vPageToBuild = (IDynamicFile) pDialogPage.hGetPageResultat();
    // On resoud une url basee sur la terminaison du fichier courant
    ISrcNode vFirstFile = vPageToBuild.getDestFile();
    String vName = vFirstFile.getSrcName();
    // ne garder que jusqu'au premier point du nom : le debut d'extension
    int vLastPoint = vName.indexOf('.', 1); // On ignore le premier caractere (nom commencant par un point).
    if(vLastPoint > 0) vName = vName.substring(0, vLastPoint);
    // Tant que le fichier existe deja, on tente un nom suffixe aleatoirement
    ISrcNode vSecFile = SrcFeaturePaths.findNodeByPath(vFirstFile, "../" + vName + pExt, false);
    // A content status other than -1 is treated as an existing file; a random hex suffix of up to
    // four digits (0 to 9998) is tried until a free name is found.
    while(vSecFile.getContentStatus() != -1) {
      vSecFile = SrcFeaturePaths.findNodeByPath(vFirstFile, "../" + vName + '_' + Integer.toHexString((int)(Math.random() * 9999)) + pExt, false);
    }
    Writer vWriter = SrcFeatureStreams.newWriter(vSecFile, pEncoding);
    try {
      for (int i = 0; i < pContent.size(); i++) {
        vWriter.write((String) pContent.get(i));
      }
    } finally {
      // Closed in finally so the file handle is released even when a write fails.
      vWriter.close();
    }
    // The returned URL is what gets cached in fPostXslExported and written into the executeXsl
    // call.
    return fGenerator.resolveDestUri2DestUrl(vSecFile.getSrcUri());
  }
}
