/*
 * Generates an XHTML page by writing the "mainZone" zone into a buffer and resolving include
 * markers found in that output. Before writing, xWritePage registers one fragment map, one
 * namespace map and one exclude-prefix set in the generator context for "mainZone" and for each
 * key listed in "listPostXsl". It also registers this object as an include resolver. While the
 * zone is written, resolveIncl turns each marker into CSS/JS tags or into a template expression,
 * which may run a generated XSL stylesheet. Large CSS/JS content and stylesheets go to sibling
 * files through xSecondaryPage2DestUrl, and every registered context buffer is removed once the
 * page is done.
 */
package com.velvevo.m.builder.gen;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPathListXml;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.pages.BasePage;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.m.ge.pages.IInclResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class XhtmlWmTemplatePage extends BasePage implements IInclResolver {

  /**
   * Key prefixes for the three per-key context buffers, followed by a post-XSL key such as
   * "mainZone". They are shared by the code that fills the buffers and by xIncludeWithPostXsl,
   * which reads them.
   */
  public static final String BUFFER_XSLFRAGMENTONZONE = "xslFragmentOnZone.";
  public static final String BUFFER_XSLFRAGMENTONZONE_NS = "xslFragmentOnZone_Ns.";
  public static final String BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX = "xslFragmentOnZone_ExcludePrefix.";

  public static final String INC_ZONE = "zone.";
  
  /**
   * Field reused across pages, so it is closed before and after each page write.
   */
  HBufferStreamChar fWriterBuf = new HBufferStreamChar();
  /**
   * Maps a stylesheet file name such as "_a_html.xsl" to its exported URL, so each key/method pair
   * is written once per page. xWritePage clears it at the start of each page.
   */
  Map fPostXslExported = new HashMap();

  @Override
  protected void xWritePage(HDialogPages pDialogPage, DynamicInclWriter pWriter, String pEncoding) throws Exception {
    HContextGenerator vContext = (HContextGenerator)pDialogPage.hGetContext();
    fPostXslExported.clear();
    prepareXhtmlBuffers(pDialogPage);

    // Liste des xslFragment et génération des buffers
    ArrayList vXslBuffers = new ArrayList();
    vXslBuffers.add("mainZone");
    String vListPostXsl = pDialogPage.hGetPageCourante().hGetZone("listPostXsl").hGetValue(pDialogPage, pDialogPage.hGetAgent(), null);
    ZXPathListXml.parseList(vListPostXsl, vXslBuffers);
    int vCountBuffers = vXslBuffers.size();
    // Each key yields up to three buffer names, hence the capacity of three times the key count.
    vXslBuffers.ensureCapacity(vCountBuffers * 3);
    // The bound is the original count, so the Ns/ExcludePrefix names appended below are not
    // processed again. Example: ["mainZone","a"] becomes the fragment names for both keys,
    // followed by Ns and ExcludePrefix names for "mainZone" and then for "a".
    for (int i = 0; i < vCountBuffers; i++) {
      String vKeyPostXsl = (String)vXslBuffers.get(i);
      String vKeyBuffer = BUFFER_XSLFRAGMENTONZONE.concat(vKeyPostXsl);
      // A duplicate key finds its fragment name already in the list, so its entry keeps the raw
      // key and no buffers are registered twice.
      if (vXslBuffers.indexOf(vKeyBuffer) < 0) {
        vXslBuffers.set(i, vKeyBuffer);
        vContext.putBuffer(vKeyBuffer, new HashMap());

        vKeyBuffer = BUFFER_XSLFRAGMENTONZONE_NS.concat(vKeyPostXsl);
        vXslBuffers.add(vKeyBuffer);
        vContext.putBuffer(vKeyBuffer, new HashMap());

        vKeyBuffer = BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX.concat(vKeyPostXsl);
        vXslBuffers.add(vKeyBuffer);
        vContext.putBuffer(vKeyBuffer, new HashSet());
      }
    }

    // Génération de la page
    fWriterBuf.hClose();
    // Registered before writing, so include markers emitted by the zone are routed to resolveIncl.
    pWriter.addInclResolver(this);
    try {
      pDialogPage.hGetPageCourante().hGetZone("mainZone").hWriteValue(fWriterBuf, pDialogPage, pDialogPage.hGetAgent(), null);
      fWriterBuf.hWriteIn(pWriter);
    } finally {
      fWriterBuf.hClose();
      // Suppression de tous les buffers utilisés dans le contexte
      for (int i = 0; i < vXslBuffers.size(); i++) {
        vContext.removeBuffer((String)vXslBuffers.get(i));
      }
    }
  }

  @Override
  public boolean resolveIncl(String pIncl, Writer pWriter, IHDialog pDialog) throws Exception {
    if (pIncl.equals("inc=css.withTag")) {
      Map vBuffer = (Map)((HContextGenerator)pDialog.hGetContext()).getBuffer("css");
      if (vBuffer.size() > 0) {
        List vList = new ArrayList(vBuffer.size());
        int vLen = 0;
        Iterator vItEntry = vBuffer.entrySet().iterator();
        while (vItEntry.hasNext()) {
          Entry vEntry = (Entry)vItEntry.next();
          String vVal = (vEntry.getValue() != null ? vEntry.getValue().toString() : vEntry.getKey().toString());
          vList.add(vVal);
          // The +1 counts the newline written after each entry in the inline form.
          vLen += vVal.length() + 1;
        }
        // Content longer than 256 characters goes to a separate .css file. For example, entries of
        // 100 and 200 characters give 302, so a link tag is written. A total of exactly 256 stays
        // inline.
        if (vLen > 256) {
          pWriter.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
          // The URL is wrapped in a template call, so it is translated when the generated page is
          // evaluated, not here.
          pWriter.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          pWriter.write(xSecondaryPage2DestUrl(".css", vList, "ISO-8859-1", pDialog));
          pWriter.write("\")");
          pWriter.write("\"/>\n");
        } else {
          pWriter.write("<style type=\"text/css\">\n");
          for (int i = 0; i < vList.size(); i++) {
            pWriter.write((String)vList.get(i));
            pWriter.write('\n');
          }
          pWriter.write("</style>\n");
        }
      }
      return true;
    } else if (pIncl.equals("inc=js.withTag")) {
      Map vBuffer = (Map)((HContextGenerator)pDialog.hGetContext()).getBuffer("js");
      if (vBuffer.size() > 0) {
        List vList = new ArrayList(vBuffer.size());
        int vLen = 0;
        Iterator vItEntry = vBuffer.entrySet().iterator();
        while (vItEntry.hasNext()) {
          Entry vEntry = (Entry)vItEntry.next();
          String vVal = (vEntry.getValue() != null ? vEntry.getValue().toString() : vEntry.getKey().toString());
          vList.add(vVal);
          vLen += vVal.length() + 1;
        }
        // Same rule as for CSS: above 256 characters the scripts go to a separate .js file.
        if (vLen > 256) {
          pWriter.write("<script type=\"text/JavaScript\" src=\"");
          pWriter.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          pWriter.write(xSecondaryPage2DestUrl(".js", vList, "ISO-8859-1", pDialog));
          pWriter.write("\")");
          pWriter.write("\"></script>\n");
        } else {
          pWriter.write("<script type=\"text/JavaScript\" >\n");
          for (int i = 0; i < vList.size(); i++) {
            pWriter.write((String)vList.get(i));
            pWriter.write('\n');
          }
          pWriter.write("</script>\n");
        }
      }
      return true;
    } else if (pIncl.equals("inc=css.link")) {
      // Unlike "css", this buffer holds URLs that are already known, and each one becomes its own
      // link tag.
      Collection vBuffer = (Collection)((HContextGenerator)pDialog.hGetContext()).getBuffer("css.link");
      if (vBuffer.size() > 0) {
        Iterator vIt = vBuffer.iterator();
        while (vIt.hasNext()) {
          String vDestUrl = vIt.next().toString();
          pWriter.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
          pWriter.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          pWriter.write(vDestUrl);
          pWriter.write("\")");
          pWriter.write("\"/>\n");
        }
      }
      return true;
    } else if (pIncl.equals("inc=js.link")) {
      Collection vBuffer = (Collection)((HContextGenerator)pDialog.hGetContext()).getBuffer("js.link");
      if (vBuffer.size() > 0) {
        Iterator vIt = vBuffer.iterator();
        while (vIt.hasNext()) {
          String vDestUrl = vIt.next().toString();
          pWriter.write("<script type=\"text/JavaScript\" src=\"");
          pWriter.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          pWriter.write(vDestUrl);
          pWriter.write("\")");
          pWriter.write("\"></script>\n");
        }
      }
      return true;
    } else if (pIncl.startsWith("inc="+INC_ZONE)) {
      // Parses "zone.<zone>[.<key>[.<method>]]". For example, "inc=zone.body.a.html" gives zone
      // "body", key "a" and method "html". Without a key, the zone is included as is.
      String vZone = pIncl.substring(("inc="+INC_ZONE).length());
      String vKeyPostXsl = null;
      String vXslMethod = "xml"; // Par défaut, méthode xml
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
      String vInc = new StringBuffer().append("$vDialog.hGetZone(\"").append(vZone).append("\")").toString();
      xIncludeWithPostXsl(vInc, pWriter, pDialog, vKeyPostXsl, vXslMethod);
      return true;
    } else if (pIncl.startsWith("inc=evalWm.")) {
      // Parses "evalWm.<key>.<method>.<expression>". Only the first two dots split, so the
      // expression may contain dots: "inc=evalWm.a.html.$x.y" gives expression "$x.y". Without an
      // expression nothing is written.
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
    return false;
  }

  /**
   * Wraps the include expression in an XSL transform only when fragments were collected for the
   * key. Otherwise the expression is written unchanged, which is also the case when the key is
   * null.
   */
  protected void xIncludeWithPostXsl(String pInc, Writer pWriter, IHDialog pDialog, String pKeyPostXsl, String XslMethod) throws Exception, IOException {
    Map vBuffer = null;
    if (pKeyPostXsl != null) {
      vBuffer = (Map)((HContextGenerator)pDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE.concat(pKeyPostXsl));
    }
    if (vBuffer != null && vBuffer.size() > 0) {
      // The file name doubles as the cache key, so the same fragments used with two methods give
      // two stylesheets.
      String vFileName = new StringBuffer().append('_').append(pKeyPostXsl).append('_').append(XslMethod).append(".xsl").toString();
      String vUrl = (String)fPostXslExported.get(vFileName);
      if (vUrl == null) {
        // These two buffers are assumed present whenever the fragment map is, since xWritePage
        // registers all three together.
        Map vNs = (Map)((HContextGenerator)pDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE_NS.concat(pKeyPostXsl));
        Set vExcludePrefix = (Set)((HContextGenerator)pDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX.concat(pKeyPostXsl));
        // Capacity estimate from the entries added per item: two per fragment, up to five per
        // namespace, two per prefix and sixteen fixed lines.
        List vList = new ArrayList(vBuffer.size() * 2 + vNs.size() * 5 + vExcludePrefix.size() * 2 + 16);
        vList.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        vList.add("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:lxslt=\"http://xml.apache.org/xslt\" xmlns:redirect=\"com.velvevo.xsldom.xalan.lib.Redirect\" xmlns:java=\"http://xml.apache.org/xslt/java\" ");
        Iterator vItEntry = vNs.entrySet().iterator();
        while (vItEntry.hasNext()) {
          Entry vEntry = (Entry)vItEntry.next();
          String vPrefix = vEntry.getKey().toString();
          // The "#default" key declares the default namespace instead of a prefixed one.
          if(vPrefix.equals("#default")){
            vList.add("xmlns=\"");
            vList.add(vEntry.getValue().toString());
            vList.add("\" ");
          }else{
            vList.add("xmlns:");
            vList.add(vPrefix);
            vList.add("=\"");
            vList.add(vEntry.getValue().toString());
            vList.add("\" ");
          }
        }
        // Prefixes from the exclude set are appended after "redirect java" inside
        // extension-element-prefixes.
        vList.add("extension-element-prefixes=\"redirect java ");
        Iterator vItEntry1 = vExcludePrefix.iterator();
        while (vItEntry1.hasNext()) {
          vList.add(vItEntry1.next().toString());
          vList.add(" ");
        }
        vList.add("\">\n");
        vList.add("<xsl:output method=\"");
        vList.add(XslMethod);
        vList.add("\" indent=\"no\" omit-xml-declaration=\"yes\"/>\n");
        vList.add("<xsl:param name=\"vDialog\"/>\n");
        vList.add("<xsl:param name=\"vAgent\"/>\n");
        Iterator vItEntry2 = vBuffer.entrySet().iterator();
        while (vItEntry2.hasNext()) {
          Entry vEntry = (Entry)vItEntry2.next();
          String vVal = (vEntry.getValue() != null ? vEntry.getValue().toString() : vEntry.getKey().toString());
          vList.add(vVal);
          vList.add("\n");
        }
        // The identity template copies through any node the collected fragment templates do not
        // handle.
        vList.add("<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>\n");
        vList.add("</xsl:stylesheet>\n");
        vUrl = xSecondaryPage2DestUrl(vFileName, vList, "UTF-8", pDialog);
        fPostXslExported.put(vFileName, vUrl);
      }
      // Writes a template expression that applies the exported stylesheet to the include's result
      // when the page is evaluated.
      pWriter.write("$(vGeneratorUtils.executeXsl(\"");
      pWriter.write(vUrl);
      pWriter.write("\", ");
      pWriter.write(pInc);
      pWriter.write(", null))");
    } else {
      pWriter.write(pInc);
    }
  }

  /**
   * Writes the content to a new file next to the page's destination file and returns its
   * destination URL.
   */
  protected String xSecondaryPage2DestUrl(String pExt, List pContent, String pEncoding, IHDialog pDialogPage) throws Exception {
    IDynamicFile vPageToBuild = (IDynamicFile)pDialogPage.hGetPageResultat();
    IHSource vFirstFile = vPageToBuild.getDestFile();
    String vName = vFirstFile.hGetName();
    // Searching from index 1 keeps a leading dot in the name. "index.fr.html" gives "index", so
    // the result is "index.css" or "index_a_html.xsl".
    int vLastPoint = vName.indexOf('.', 1);
    if (vLastPoint > 0) vName = vName.substring(0, vLastPoint);
    // Recherche d'un nom de fichier secondaire non existant
    IHSource vSecFile = vFirstFile.hFindSource("../" + vName + pExt);
    while (vSecFile.hGetStatus() != -1) vSecFile = vFirstFile.hFindSource("../" + vName + '_' + Integer.toHexString((int)(Math.random() * 9999)) + pExt);
    Writer vWriter = vSecFile.hGetWriter(pEncoding);
    try {
      for (int i = 0; i < pContent.size(); i++) {
        vWriter.write((String)pContent.get(i));
      }
    } finally {
      // Closing in finally releases the file even when a write fails.
      vWriter.close();
    }
    return fGenerator.resolveDestUri2DestUrl(vSecFile.hGetUri());
  }


}
