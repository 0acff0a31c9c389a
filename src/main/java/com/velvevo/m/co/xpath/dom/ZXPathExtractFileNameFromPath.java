package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Cette fonction retourne le nom du fichier contenu dans le path passé en paramètre. Ce path peut être une url http, un url inline, un chemin linux, windows...
 * NB 1: si ce path se termine par un '/' ou un ':', alors la fonction retourne une chaine vide.
 * NB 2: si aucun '/' ou ':' n'est trouvé le path en entier est retourné.
 * Les paramètres éventuels à partir d'un '?' sont ignorés.
 */
public class ZXPathExtractFileNameFromPath extends ZXPath {

  protected Expression fArgPath = null;
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1){
      throw new WrongNumberArgsException("1");
    }
  }
  
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgPath = arg;
    } else throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    String path = wGetAsString(xctxt, fArgPath.execute(xctxt));
    String fileName = null;
    if (path!= null){
      // A slash takes priority: a colon is looked for only when the path has no slash at all.
      int i = path.lastIndexOf("/");
      if (i<0) i = path.lastIndexOf(":");
      // Moving past the separator; with none found the index becomes 0 and the whole path is used.
      i++;
      // The query part starts at the first '?' after the name start.
      int iInt = path.indexOf('?', i);
      if (iInt < 0) iInt = path.length();
      if (i < iInt){
        fileName = path.substring(i, iInt);
      }
    }
    return fileName!=null ? new XString(fileName) : XString.EMPTYSTRING;
  }
}
