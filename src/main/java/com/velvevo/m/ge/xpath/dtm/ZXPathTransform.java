/*
 * An XPath function with three arguments: a source kind, a source and a query string of
 * transformation parameters. At run time it evaluates all three and decodes the parameters as
 * UTF-8. It then asks the transformer manager for a matching transformer, feeds it the source (a
 * String for content, a stream for a file or URL) and returns the text collected in a StringWriter
 * as an XString. Any failure is logged as a warning and gives a null result. The source stream is
 * closed afterwards.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Fonction XPath appliquant une transformation (parametres en query string) a une source de type content, file ou url.
 */
public class ZXPathTransform extends ZXPath {
  private static final long serialVersionUID = -852933096723343532L;

  protected Expression fTypeSrc  = null;
  
  protected Expression fSrc  = null;

  protected Expression fParams = null;
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    // This is true if any of the three argument expressions can leave the context subtree, so all
    // three must have been set by setArg first.
    return fTypeSrc.canTraverseOutsideSubtree() || fSrc.canTraverseOutsideSubtree() || fParams.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 3) {
      return;
    }
    // Only exactly three arguments are accepted.
    throw new WrongNumberArgsException("3");
  }

  /**
   * Positions 0, 1 and 2 map to the kind, the source and the parameters. Any other position is
   * rejected with the same "3" count.
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(argNum == 0) {
      fTypeSrc = arg;
    } else if(argNum == 1) {
      fSrc = arg;
    } else if(argNum == 2) {
      fParams = arg;
    } else {
      throw new WrongNumberArgsException("3");
    }
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    // Each argument expression is fixed up too, so that its variable references resolve against
    // the same frame as the function.
    super.fixupVariables(vars, globalsSize);
    fTypeSrc.fixupVariables(vars, globalsSize);
    fSrc.fixupVariables(vars, globalsSize);
    fParams.fixupVariables(vars, globalsSize);
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    // The kind is compared exactly with "content", "file" or "url". Any other value leaves s null
    // but still goes on to the transformer lookup.
    String src = fTypeSrc.execute(xctxt).str(); // file, url ou content
    XObject xdata = fSrc.execute(xctxt);
    XObject xparams = fParams.execute(xctxt);
    // The third argument is read as a query string such as a=1&b=2, decoded as UTF-8.
    HTransformParams params = HTransformParams.hNewParamsTransformByQueryString(xparams.str(), "UTF-8");
    Object resultt = null, s = null;
    XString res = null;
    IHTransformer transfo = null;
    try {
      if(src.equals("content")) {
        transfo = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(params);
        if(transfo != null) {
          s = xdata.str();
          resultt = new StringWriter();
        } else {
          transfo = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(params);
          if(transfo != null) {
            s = new StringReader(xdata.str());
            resultt = new StringWriter();
          }
        }
      } else {
        if(src.equals("file")) {
          s = new FileInputStream(xdata.str());
        } else if(src.equals("url")) {
          // For "url" the source is the stream opened from that URL.
          URL url = new URL(xdata.str());
          s = url.openStream();
        }
        // Sortie en caracteres si le transformateur l'accepte, sinon en octets
        transfo = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(params);
        if(transfo != null) {
          // Character output is used only if the transformer accepts a Writer for these
          // parameters. A byte buffer is chosen otherwise, but it is then rejected below, so only
          // character output can produce a result.
          if(transfo.hIsResAllowed(Writer.class, params)) {
            resultt = new StringWriter();
          } else {
            resultt = new ByteArrayOutputStream();
          }
        }
      }
      // The message includes the raw parameters. The exception is caught just below, so the caller
      // gets null.
      if(transfo == null) {
        throw new Exception("Impossible de trouver une transformation avec les param\u00e8tres :" + xparams);
      }
      transfo.hTransform(s, resultt, params);
      if(resultt instanceof ByteArrayOutputStream) {
        // Sortie binaire non geree
        throw new Exception("Transformation en flux de caract\u00e8res \u00e0 g\u00e9rer.");
      }
      res = new XString(((StringWriter)resultt).toString());
    } catch(Exception e) {
      // Every exception, including the ones thrown above, is logged and swallowed, which leaves
      // res null.
      HLogMgr.hPublishException(e, "Echec lors d'une transformation.", "Warning");
    } finally {
      // Only Reader or InputStream sources are closed, since a String source holds nothing to
      // release. An exception from close is not caught and leaves the method.
      if(s != null) {
        if(s instanceof Reader) {
          ((Reader)s).close();
        } else if(s instanceof InputStream) {
          ((InputStream)s).close();
        }
      }
    }
    return res;
  }
}
