/*
 * Provides a three-argument XPath extension function that runs a transformer over a source and
 * returns the text result as an XPath string. The transformer is chosen from the function's
 * parameters. setArg binds the arguments by position: source type, source value, then a query
 * string of parameters. At evaluation the type decides how the source is opened: "content" as
 * text, "file" as a file stream, and "url" as a URL stream. The transformer manager then picks the
 * transformer, and output goes to a character writer. Failures during the transformation are
 * logged rather than thrown, which leaves the result null.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Vector;

public class ZXPathTransform extends ZXPath {

  private static final long serialVersionUID = -852933096723343532L;

  protected Expression fTypeSrc = null;
  protected Expression fSrc = null;
  protected Expression fParams = null;


  @Override
  public boolean canTraverseOutsideSubtree() {
    // All three argument fields are dereferenced without a null check, so this is only valid once
    // setArg has filled positions 0, 1 and 2.
    return fTypeSrc.canTraverseOutsideSubtree() || fSrc.canTraverseOutsideSubtree() || fParams.canTraverseOutsideSubtree();
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 3)
      throw new WrongNumberArgsException("3");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0)
      fTypeSrc = pArg;
    else if (pArgNum == 1)
      fSrc = pArg;
    else if (pArgNum == 2)
      fParams = pArg;
    else
      throw new WrongNumberArgsException("3");
  }

  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fTypeSrc.fixupVariables(pVars, pGlobalsSize);
    fSrc.fixupVariables(pVars, pGlobalsSize);
    fParams.fixupVariables(pVars, pGlobalsSize);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // All three arguments are evaluated before the try block, so an error here, including a
    // malformed parameter string, propagates to the caller instead of being logged.
    String vTypeSrc = fTypeSrc.execute(pCtx).str();
    XObject vObjSrc = fSrc.execute(pCtx);
    XObject vStrParams = fParams.execute(pCtx);
    // The third argument is parsed as a query string using UTF-8.
    HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vStrParams.str(), "UTF-8");
    IHTransformer vTransformer = null;
    Object vRes = null;
    Object vSrc = null;
    XObject vXRes = null;
    try {
      if (vTypeSrc.equals("content")) {
        vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
        if (vTransformer != null) {
          vSrc = vObjSrc.str();
          vRes = new StringWriter();
        } else {
          vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
          if (vTransformer != null) {
            vSrc = new StringReader(vObjSrc.str());
            vRes = new StringWriter();
          }
        }
      } else {
        // Any type other than content, file or url leaves vSrc null, and the transformer then
        // receives null as its source.
        if (vTypeSrc.equals("file")) {
          vSrc = new FileInputStream(vObjSrc.str());
        } else if (vTypeSrc.equals("url")) {
          vSrc = new URL(vObjSrc.str()).openStream();
        }
        vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
        if (vTransformer != null) {
          // The transformer is asked whether it accepts a Writer for these parameters; if it does
          // not, a byte buffer is used as the result.
          if(vTransformer.hIsResAllowed(Writer.class, vParams))
          vRes = new StringWriter();
        else {
          vRes = new ByteArrayOutputStream();
        }
        }
      }
      // This is reached when no transformer matched the parameters; the exception carries the
      // parameter string, is caught below, and the method returns null.
      if (vTransformer == null)
        throw new Exception("Impossible de trouver une transformation avec les paramètres :" + vStrParams);
      vTransformer.hTransform(vSrc, vRes, vParams);
      if (vRes instanceof ByteArrayOutputStream)
        throw new Exception("Transformation en flux de caractères à gérer.");
      vXRes = new XString(((StringWriter) vRes).toString());
    } catch (Exception e) {
      // Every failure in the try block ends here, including I/O errors while opening a file or
      // URL; the warning is published and vXRes stays null.
      HLogMgr.hPublishException(e, "Echec lors d'une transformation.", "Warning");
    } finally {
      // Closes the file or URL stream or the StringReader if one was opened; a plain String source
      // needs no closing.
      if (vSrc != null) {
        if (vSrc instanceof Reader)
          ((Reader) vSrc).close();
        else if (vSrc instanceof InputStream)
          ((InputStream) vSrc).close();
      }
    }
    return vXRes;
  }
}
