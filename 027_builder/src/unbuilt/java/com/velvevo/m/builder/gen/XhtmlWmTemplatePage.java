/*
 * Renders the current page's "mainZone" into a character buffer, then copies it into an
 * include-aware writer, with this object registered to resolve include names. Before rendering, it
 * creates three context buffers for "mainZone" and for each zone listed in "listPostXsl": fragment
 * map, namespace map and excluded-prefix set. It removes them afterwards, even on failure.
 * resolveIncl turns include names into inline style/script blocks, link tags, or a zone or
 * template expression. That expression is wrapped in an executeXsl call when the zone has XSL
 * fragments. Each stylesheet is written once per page as a secondary file, and its URL is cached
 * in fPostXslExported.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XhtmlWmTemplatePage extends BasePage implements IInclResolver{
  /**
   * Context buffer name prefix; the zone name is appended, e.g. "xslFragmentOnZone.mainZone". The
   * buffer is a Map whose values (or keys, when values are null) are XSL fragments.
   */
  public static final String BUFFER_XSLFRAGMENTONZONE = "xslFragmentOnZone.";

  /**
   * Per-zone Map from prefix to namespace URI; the key "#default" declares the default namespace.
   */
  public static final String BUFFER_XSLFRAGMENTONZONE_NS = "xslFragmentOnZone_Ns.";

  /**
   * Per-zone Set of prefixes appended to the stylesheet's extension-element-prefixes.
   */
  public static final String BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX = "xslFragmentOnZone_ExcludePrefix.";
  
  /**
   * Include names of the form "inc=zone.<zone>[.<fragment zone>[.<output method>]]".
   */
  public static final String INC_ZONE = "zone.";

  /**
   * Reused across pages; closed before rendering and again in the finally block.
   */
  HBufferStreamChar fWriterBuf = new HBufferStreamChar();

  /**
   * Generated stylesheet file name to URL, so each fragment zone and output method pair is written
   * at most once per page.
   */
  Map fPostXslExported = new HashMap();

  /**
   * The list ends up holding exactly the buffer names created here, so the finally block can
   * remove them.
   */
  @Override
  protected void xWritePage(HDialogPages pHDialog, DynamicInclWriter pWriter, String pPageName) throws Exception {
    HContextGenerator context = (HContextGenerator) pHDialog.hGetContext();
    // On prépare les buffers xhtml
    fPostXslExported.clear();
    prepareXhtmlBuffers(pHDialog);
    // On créé des buffers de xslFragments + postXslTransformation
    ArrayList list = new ArrayList();
    list.add("mainZone");
    // The zone value is parsed into the list after "mainZone"; each entry is then treated as a
    // zone name.
    ZXPathListXml.parseList(pHDialog.hGetPageCourante().hGetZone("listPostXsl").getString(pHDialog, pHDialog.hGetAgent(), pHDialog.hGetParam()), list);
    int size = list.size();
    // Each original zone adds two more names, so the list holds at most three times its starting
    // size.
    list.ensureCapacity(size * 3);
    // Bounded by the original size, so the names appended inside the loop are not revisited as
    // zones.
    for (int i = 0; i < size; i++) {
      String zoneName = (String)list.get(i);
      String bufname = BUFFER_XSLFRAGMENTONZONE + zoneName;
      // A repeated zone is skipped and its slot keeps the plain zone name. For example,
      // ["mainZone","a","a"] ends with "a" still in slot 2.
      if (list.indexOf(bufname) >= 0) continue;
      list.set(i, bufname);
      context.putBuffer(bufname, new HashMap());

      bufname = BUFFER_XSLFRAGMENTONZONE_NS + zoneName;
      list.add(bufname);
      context.putBuffer(bufname, new HashMap());

      bufname = BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX + zoneName;
      list.add(bufname);
      // A Set, unlike the other two, matching the cast in xIncludeWithPostXsl.
      context.putBuffer(bufname, new HashSet());
    }
    // On charge le fragment
    fWriterBuf.hClose();
    pWriter.addInclResolver(this);
    try {
      // The whole zone is rendered before anything reaches pWriter, so whatever the rendering
      // stores in the context buffers exists before the text is copied.
      pHDialog.hGetPageCourante().hGetZone("mainZone").writeValue(fWriterBuf, pHDialog, pHDialog.hGetAgent(), null);
      fWriterBuf.hWriteIn(pWriter);
    } finally {
      fWriterBuf.hClose();
      // on supprime les buffers 
      for (int i = 0; i < list.size(); i++) {
        context.removeBuffer((String)list.get(i));
      }
    }
  }

  /**
   * Returns true for every recognised name, even when nothing is written, and false otherwise so
   * another resolver can try.
   */
  public boolean resolveIncl(String inclName, Writer wrt, IHDialog hDialog) throws Exception {
    if (inclName.equals("inc=css.withTag")) {
      Map buf = (Map) ((HContextGenerator) hDialog.hGetContext()).getBuffer("css");
      // An empty buffer writes no style element at all.
      if (buf.size() > 0) {
        List list = new ArrayList(buf.size());
        int l = 0;
        for (Iterator it = buf.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry) it.next();
          // The entry value is used when present, otherwise the key, so callers may store key-only
          // entries.
          String stg = entry.getValue() != null ? entry.getValue().toString() : entry.getKey().toString();
          list.add(stg);
          l += stg.length() + 1;
        }
        wrt.write("<style type=\"text/css\">\n");
        for (int i = 0; i < list.size(); i++) {
          wrt.write((String) list.get(i));
          wrt.write('\n');
        }
        wrt.write("</style>\n");
      }
      return true;
    }

    if (inclName.equals("inc=js.withTag")) {
      Map buf = (Map) ((HContextGenerator) hDialog.hGetContext()).getBuffer("js");
      if (buf.size() > 0) {
        List list = new ArrayList(buf.size());
        for (Iterator it = buf.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry) it.next();
          String js = entry.getValue() != null ? entry.getValue().toString() : entry.getKey().toString();
          list.add(js);
        }
        wrt.write("<script type=\"text/JavaScript\" >\n");
        // Script snippets are sorted alphabetically; CSS snippets keep the map's iteration order.
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
          wrt.write((String) list.get(i));
          wrt.write('\n');
        }
        wrt.write("</script>\n");
      }
      return true;
    }

    if (inclName.equals("inc=css.link")) {
      Collection buf = (Collection) ((HContextGenerator) hDialog.hGetContext()).getBuffer("css.link");
      if (buf.size() > 0) {
        for (Iterator it = buf.iterator(); it.hasNext();) {
          String css = it.next().toString();
          // The href is written as a template call on the stored value, not as a resolved URL.
          wrt.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
          wrt.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          wrt.write(css);
          wrt.write("\")");
          wrt.write("\"/>\n");
        }
      }
      return true;
    }

    if (inclName.equals("inc=js.link")) {
      Collection buf = (Collection) ((HContextGenerator) hDialog.hGetContext()).getBuffer("js.link");
      if (buf.size() > 0) {
        for (Iterator it = buf.iterator(); it.hasNext();) {
          String js = it.next().toString();
          wrt.write("<script type=\"text/JavaScript\" src=\"");
          wrt.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          wrt.write(js);
          wrt.write("\")");
          wrt.write("\"></script>\n");
        }
      }
      return true;
    }
    // For example, "inc=zone.body.frag.html" strips nine characters, giving zone "body", fragment
    // zone "frag" and method "html". Without a dot, the fragment zone is null and the method stays
    // "xml".
    if (inclName.startsWith("inc=" + INC_ZONE)) {
      inclName = inclName.substring(4 + INC_ZONE.length());
      String fragmentZone = null;
      String outputMethod = "xml";
      int p = inclName.indexOf('.');
      if (p >= 0) {
        fragmentZone = inclName.substring(p + 1);
        inclName = inclName.substring(0, p);
        p = fragmentZone.indexOf('.');
        if (p >= 0) {
          outputMethod = fragmentZone.substring(p + 1);
          fragmentZone = fragmentZone.substring(0, p);
        }
      }
      // The template is the expression $vDialog.hGetZone("body"), which is either written as is or
      // wrapped in executeXsl.
      xIncludeWithPostXsl("$vDialog.hGetZone(\"" + inclName + "\")", wrt, hDialog, fragmentZone, outputMethod);
      return true;
    }
    if (inclName.startsWith("inc=evalWm.")) {
      // Format : evalWm.<zone des fragments>.<méthode de sortie>.<template>
      inclName = inclName.substring(4 + "evalWm.".length());
      String fragmentZone = null;
      String outputMethod = null;
      int p = inclName.indexOf('.');
      if (p >= 0) {
        fragmentZone = inclName.substring(p + 1);
        inclName = inclName.substring(0, p);
        p = fragmentZone.indexOf('.');
        if (p >= 0) {
          outputMethod = fragmentZone.substring(p + 1);
          fragmentZone = fragmentZone.substring(0, p);
        }
      }
      if (outputMethod != null && outputMethod.length() > 0) {
        // The parsed parts are passed shifted: the last part becomes the template, the first the
        // fragment zone and the second the output method. A missing template writes nothing.
        xIncludeWithPostXsl(outputMethod, wrt, hDialog, inclName, fragmentZone);
      }
      return true;
    }
    return false;
  }
  
  protected void xIncludeWithPostXsl(String pTemplate, Writer pWriter, IHDialog hDialog, String pFragmentZone, String pOutputMethod)
      throws Exception, IOException {
    Map fragments = null;
    if (pFragmentZone != null) fragments = (Map) ((HContextGenerator) hDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE + pFragmentZone);
    // With no fragment zone, or an empty or missing fragment buffer, the template is written
    // unchanged.
    if (fragments == null || fragments.size() <= 0) {
      pWriter.write(pTemplate);
    } else {
      // For example, "_frag_html.xsl"; this is also the cache key.
      String xslfilename = "_" + pFragmentZone + "_" + pOutputMethod + ".xsl";
      String urlAegopo = (String) fPostXslExported.get(xslfilename);
      if (urlAegopo == null) {
        Map namespaces = (Map) ((HContextGenerator) hDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE_NS + pFragmentZone);
        Set excludePrefix = (Set) ((HContextGenerator) hDialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX + pFragmentZone);
        // Only a capacity estimate; the list grows as needed.
        List list = new ArrayList(fragments.size() * 2 + namespaces.size() * 5 + excludePrefix.size() * 2 + 16);
        list.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        list
            .add("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:lxslt=\"http://xml.apache.org/xslt\" xmlns:redirect=\"com.velvevo.xsldom.xalan.lib.Redirect\" xmlns:java=\"http://xml.apache.org/xslt/java\" ");
        for (Iterator it = namespaces.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry) it.next();
          String prefix = entry.getKey().toString();
          if (prefix.equals("#default")) {
            list.add("xmlns=\"");
            list.add(entry.getValue().toString());
            list.add("\" ");
          } else {
            list.add("xmlns:");
            list.add(prefix);
            list.add("=\"");
            list.add(entry.getValue().toString());
            list.add("\" ");
          }
        }
        // redirect, java and lxslt are always listed, followed by each collected prefix.
        list.add("extension-element-prefixes=\"redirect java lxslt ");
        for (Iterator it = excludePrefix.iterator(); it.hasNext();) {
          list.add(it.next().toString());
          list.add(" ");
        }
        list.add("\">\n");
        list.add("<xsl:output method=\"");
        list.add(pOutputMethod);
        list.add("\" indent=\"no\" omit-xml-declaration=\"yes\"/>\n");
        // Declared so fragments can refer to $vDialog and $vAgent.
        list.add("<xsl:param name=\"vDialog\"/>\n");
        list.add("<xsl:param name=\"vAgent\"/>\n");
        for (Iterator it = fragments.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry) it.next();
          String info = entry.getValue() != null ? entry.getValue().toString() : entry.getKey().toString();
          list.add(info);
          list.add("\n");
        }
        // This identity template has the lowest default priority, so more specific fragment
        // templates win and unmatched nodes are copied unchanged.
        list.add("\t<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>\n");
        list.add("</xsl:stylesheet>\n");
        urlAegopo = xSecondaryPage2DestUrl(xslfilename, list, "UTF-8", hDialog);
        fPostXslExported.put(xslfilename, urlAegopo);
      }
      // The output is $(vGeneratorUtils.executeXsl("<url>", <template>, null)).
      pWriter.write("$(vGeneratorUtils.executeXsl(\"");
      pWriter.write(urlAegopo);
      pWriter.write("\", ");
      pWriter.write(pTemplate);
      pWriter.write(", null))");
    }
  }
  
  /**
   * Construit et écrit une page "secondaire" dans un fichier $(page courante).(pName).
   * @param pName le nom à donner à la page secondaire
   * @param pContent liste de String qui sont écrites les unes après les autres et constituent la page secondaire
   * @param pEncoding l'enccoding de la page
   * @param pHDialog le dialog fournit par le loader (donne accès à la source de la page principale).
   * @return une url vers la page secondaires.
   * @throws Exception
   */
  protected String xSecondaryPage2DestUrl(String pName, List pContent, String pEncoding, IHDialog pHDialog) throws Exception {
     IHSource pageResource = ((IDynamicFile) pHDialog.hGetPageResultat()).getDestFile(); // Page courante
     String pageName = pageResource.hGetName();
     // For "pagedetest.html.info" this gives "pagedetest"; for ".x.html" it gives ".x".
     int lastDotPos = pageName.indexOf('.', 1); // La première lettre peut être un '.'
     if (lastDotPos > 0) pageName = pageName.substring(0, lastDotPos);// Nom de la page sans son suffixe : le fichier sera "pagedetest.html.info" et on conserve "pagedetest" de l'url : "pagedetest.blabla.moinque".
     // The file is a sibling of the current page, e.g. "pagedetest_frag_html.xsl".
     IHSource dest = pageResource.hFindSource("../" + pageName + pName);
     // Status -1 is taken as free. Otherwise a random hex tag below 270f is inserted, e.g.
     // "pagedetest_1a2b_frag_html.xsl", and the loop retries without limit.
     while (dest.hGetStatus() != -1)
       dest = pageResource.hFindSource("../" + pageName + '_' + Integer.toHexString((int) (Math.random() * 9999)) + pName);
     Writer out = dest.hGetWriter(pEncoding);
     try {
       for (int i = 0; i < pContent.size(); i++) {
         out.write((String) pContent.get(i));
       }
     } finally {
       out.close();
     }
     // The destination URI is converted to a URL by the inherited generator.
     return fGenerator.resolveDestUri2DestUrl(dest.hGetUri());
   }
}
