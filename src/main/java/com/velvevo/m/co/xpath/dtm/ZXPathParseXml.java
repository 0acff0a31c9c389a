package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Permet de parser un xml dans une chaine pour en faire un nodeset.
 * <p>
 * La chaine correspond à l'expression passée en argument. Si le parsing échoue, la fonction renvoie la valeur null.
 * <p>
 * Exemple : <code>hParseXml('&lt;a>&lt;b>toto&lt;/b>&lt;/a>')</code>
 *
 */
public class ZXPathParseXml extends ZXPath {

  protected Expression fArg = null;

  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathParseXml.class.getName());

  private static final long serialVersionUID = -2056144456043594452L;

  /*
   * (non-Javadoc)
   * @see org.apache.xpath.Expression#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    // fArg is always set here, since checkNumberArgs requires exactly one argument.
    return fArg.canTraverseOutsideSubtree();
  }

  /*
   * (non-Javadoc)
   * @see org.apache.xpath.functions.Function#checkNumberArgs(int)
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }


  public void fixupVariables(Vector vars, int globalsSize)
  {
      super.fixupVariables(vars, globalsSize);
      fArg.fixupVariables(vars, globalsSize);
  }


  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArg = arg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }


  /**
  * Execute the function.  The function must return
  * a valid object.
  * @param xctxt The current execution context.
  * @return A valid XObject, or null if the string can't be parsed.
  *
  * @throws Exception
  */
  public XObject xExecute(XPathContext xctxt)
    throws Exception
  {
    String value = wGetAsString(xctxt, fArg.execute(xctxt));
    // Whitespace before an XML declaration makes the parse fail, hence the trim.
    value = value.trim();
    try {
      // Parser sans résolution des entités et DTD externes.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Prefixed names keep their namespace URIs in the resulting tree.
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // A new factory and reader are built per call, so no parser state is shared between
      // evaluations.
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // A unique DTM is requested with no whitespace filter, no incremental build and no indexing,
      // so the whole string is parsed in this call.
      DTM dtm = xctxt.getDTM(new SAXSource(reader, new InputSource(new StringReader(value))), true, null, false, false);
      // The set holds only the document node, so paths such as hParseXml(...)/a start from it.
      return new XNodeSet(dtm.getDocument(), xctxt);
    } catch (Exception e) {
      if (sTrace.hIsActive()) sTrace.hPublishWarning("Echec au parsing de la chaine string : "+value);
      return null;
    }
  }
}
