package eu.velvevo.core.service.remotecontent.resdesc;

import eu.velvevo.fw.syntax.cdm.ICdmHandler;

/**
 * Remplit un {@link ResDesc} depuis sa description json :
 * <pre>{"url":"...", "status":200, "permaUrl":"...", "type":"text/html", "tags":{"nom":["v1","v2"]}}</pre>
 * Une étiquette peut aussi n'avoir qu'une valeur ("nom":"v1"). Les autres membres sont ignorés.
 */
public class ResDescHandler implements ICdmHandler {

  protected ResDesc fResDesc;

  /** Profondeur dans la structure : 1 dans l'objet racine. */
  protected int fDepth = 0;

  /** Vrai dans l'objet "tags". */
  protected boolean fInTags = false;

  /** Etiquette dont on lit le tableau de valeurs, null hors d'un tel tableau. */
  protected String fCurrentTag = null;

  public ResDescHandler(ResDesc pResDesc) {
    fResDesc = pResDesc;
  }

  @Override
  public void startObject(CharSequence pName) throws Exception {
    fDepth++;
    // "tags" is recognised only as a direct member of the root object. A "tags" object nested
    // deeper is ignored.
    if (fDepth == 2 && "tags".contentEquals(pName)) fInTags = true;
  }

  @Override
  public void endObject(CharSequence pName) throws Exception {
    if (fDepth == 2) fInTags = false;
    fDepth--;
  }

  @Override
  public void startArray(CharSequence pName) throws Exception {
    fDepth++;
    // Only an array directly inside "tags" names a tag. Values of any other array are ignored
    // because fCurrentTag stays null.
    if (fInTags && fDepth == 3) fCurrentTag = pName.toString();
  }

  @Override
  public void endArray(CharSequence pName) throws Exception {
    if (fDepth == 3) fCurrentTag = null;
    fDepth--;
  }

  @Override
  public void property(CharSequence pName, CharSequence pValue) throws Exception {
    String vValue = pValue != null ? pValue.toString() : null;
    if (fCurrentTag != null) {
      // Inside a tag array the member name is not used: every value goes to the array's tag.
      fResDesc.addTag(fCurrentTag, vValue);
    } else if (fInTags && fDepth == 2) {
      fResDesc.addTag(pName.toString(), vValue);
    } else if (fDepth == 1) {
      String vName = pName.toString();
      // The status must be an integer string. Integer.parseInt throws NumberFormatException on
      // anything else, null included.
      if ("status".equals(vName)) fResDesc.setStatus(Integer.parseInt(vValue));
      else if ("permaUrl".equals(vName)) fResDesc.setPermaUrl(vValue);
      else if ("type".equals(vName)) fResDesc.setType(vValue);
    }
  }
}
