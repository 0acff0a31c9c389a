package com.velvevo.l10n.scanmeth.dtdentities;

import com.velvevo.l10n.scanmeth.inline.methods.XmlStrMethod;

import java.io.IOException;

/**
 * Valeur d'une entité de DTD : échappée comme un texte XML, et le '%' (qui y ouvrirait une
 * référence d'entité paramètre) en référence numérique.
 */
public class DtdEntitieMethod extends XmlStrMethod {

  public DtdEntitieMethod() {
    super("dtdEntities");
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    StringBuilder vSb = super.xEncodeResult(pResult, pOutputCharset);
    // The search resumes at i, which now holds '&', so the inserted reference is never rescanned:
    // "50%" becomes "50&#37;".
    for (int i = vSb.indexOf("%"); i >= 0; i = vSb.indexOf("%", i)) vSb.replace(i, i + 1, "&#37;");
    return vSb;
  }

}
