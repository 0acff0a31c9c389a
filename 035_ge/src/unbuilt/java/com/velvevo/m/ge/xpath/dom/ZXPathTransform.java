/*
 * Runs a transformation chosen by its parameters from inside an XPath expression and returns the
 * produced text. setArg stores the three arguments by position: source type, source and a
 * parameter string. xExecute evaluates them in that order, parses the parameters, asks
 * HTransformerMgr for a matching transformer, opens the source according to its type and picks a
 * Writer or byte destination. Any failure is published as a warning and gives a null result, and
 * the opened source is closed in every case.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

/**
 * Peut s'utiliser pour effectuer d'autres transformer que xsl.<br/>
 * Permet ainsi de chaîner des transformation.
 */

public class ZXPathTransform extends ZXPath {

  private static final long serialVersionUID = -8529330967233435012L;

  /**
   * Set by setArg at positions 0, 1 and 2. canTraverseOutsideSubtree calls all three, so every
   * argument must be set first.
   */
  protected Expression fTypeSrc = null;
	protected Expression fSrc = null;
  protected Expression fParams = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fTypeSrc.canTraverseOutsideSubtree()
        || fSrc.canTraverseOutsideSubtree()
        || fParams.canTraverseOutsideSubtree();
  }

  /**
	 * Check that the number of args to the function is correct.
	 * 
	 * @param argNum
	 *          The number of arguments that this function was called with.
	 * 
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		// Exactly three arguments are accepted. Any other count throws with the expected count
		// "3".
		if(argNum != 3) throw new WrongNumberArgsException("3");
	}

	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
	  if(num == 0)
      fTypeSrc = arg;
	  else if (num == 1)
			fSrc = arg;
		else if (num == 2)
			fParams = arg;
		else throw new WrongNumberArgsException("3");
	}

	@SuppressWarnings("unchecked")
  public XObject xExecute(XPathContext context) throws Exception {
    String typeSrc = fTypeSrc.execute(context).str();
    XObject src = fSrc.execute(context);
    XObject params = fParams.execute(context);
    // The third argument's string is parsed as a UTF-8 query string, and the resulting parameters
    // alone select the transformer.
    HTransformParams transParams = HTransformParams.hNewParamsTransformByQueryString(params.str(), "UTF-8");
    XObject retour = null;
    Object source = null;
    Object destination = null;
    IHTransformer transformer;
    try {
      // With "content" the evaluated source text itself is transformed. "file" opens it as a file
      // path and "url" opens it as a URL stream. Any other type leaves the source null but still
      // calls the transformer.
      if (typeSrc.equals("content")) {
        transformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(transParams);
        if(transformer != null) {
          source = src.str();
        } else {
          transformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(transParams);
          if(transformer != null) {
            if(transformer.hIsSrcAllowed(String.class, transParams)) {
              source = src.str();
            } else if(transformer.hIsSrcAllowed(Reader.class, transParams)) {
              source = new StringReader(src.str());
            }
          }
        }
        if(transformer != null) {
          // A Writer destination is used when the transformer accepts one, otherwise a byte
          // stream.
          if(transformer.hIsResAllowed(Writer.class, transParams)) {
            destination = new StringWriter();
          } else {
            destination = new ByteArrayOutputStream();
          }
        }
      } else {
        // Chargement de la source
        if(typeSrc.equals("file")) {
          source = new FileInputStream(src.str());
        } else if (typeSrc.equals("url")) {
          source = new URL(src.str()).openStream(); 
        }
        transformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(transParams);
        if(transformer != null) {
          if(transformer.hIsResAllowed(Writer.class, transParams)) {
            destination = new StringWriter();
          } else {
            destination = new ByteArrayOutputStream();
          }
        }
      }
      // This throws when no transformer matches the parameters. The catch below turns it into a
      // warning and a null return.
      if(transformer == null) throw new Exception("Impossible de trouver une transformation avec les paramètres :"+params);
      transformer.hTransform(source, destination, transParams);
      // A byte destination ends in an exception after the transformation has run. Only a Writer
      // result becomes an XString.
      if(destination instanceof ByteArrayOutputStream) {
        throw new Exception("Transformation en flux de caractères à gérer.");
      } else {
        retour = new XString(((StringWriter)destination).toString());
      }
    } catch (Exception e) {
      // Every exception from the try block is only logged, so callers receive null instead of an
      // error.
      HLogMgr.hPublishException(e, "Echec lors d'une transformation.", "Warning");
    } finally  {
      // Fermeture éventuelle de la source.
      if(source != null) {
        // Only Reader and InputStream sources need closing. A plain String source is skipped.
        if(source instanceof Reader) {
          ((Reader)source).close();
        } else if (source instanceof InputStream) {
          ((InputStream)source).close();
        }
      }
    }
   return retour;
	}

}
