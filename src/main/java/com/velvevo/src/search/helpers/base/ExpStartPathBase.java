/*
 * Search expression carrying a start-path function, which is the empty-string constant by default.
 * From XML it reads a path attribute, or else a pathVar attribute, and wraps the constant or
 * variable lookup in a Path2UriFunc. The setters store the given value without that wrap.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.func.Path2UriFunc;
import com.velvevo.src.search.func.VarFunc;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public abstract class ExpStartPathBase extends ExpBase {

  protected ISearchFunction fStartPath = ImmutableFunc.EMPTYSTRING;

  public ISearchFunction getStartPath() {
    return fStartPath;
  }

  public ExpStartPathBase setStartPath(ISearchFunction pStartPath) {
    fStartPath = pStartPath;
    return this;
  }

  public ExpStartPathBase setStartPath(String pStartPath) {
    fStartPath = new ImmutableFunc(pStartPath);
    return this;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // When both attributes are present, path wins; when neither is present, parsing fails with a
    // syntax error.
    String startPath = pAtts.getValue("path");
    if (startPath != null) {
      fStartPath = new Path2UriFunc(new ImmutableFunc(startPath));
    } else {
      String startPathVar = pAtts.getValue("pathVar");
      if (startPathVar != null) {
        fStartPath = new Path2UriFunc(new VarFunc(startPathVar));
      } else {
        throw new Exception("Syntax error in " + getIdExp() + " : no path nor pathVar attribute.");
      }
    }
    // Null means no nested handler, so this element's children are not parsed.
    return null;
  }

}
