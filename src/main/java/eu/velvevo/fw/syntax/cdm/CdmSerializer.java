/*
 * Writes CDM text to an Appendable from handler events, the reverse of CdmParser.
 * serializeCdmObject walks a tree of Maps, Lists and values depth first and fires the start,
 * property and end events in order. Each event appends its markers at once, so the calls must come
 * well nested.
 */
package eu.velvevo.fw.syntax.cdm;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdmSerializer implements ICdmHandler {

  public static <A extends Appendable> A serializeCdmObject(Object pSource, A pAppendable) throws Exception{
    serializeCdmObject(pSource, "", new CdmSerializer(pAppendable));
    return pAppendable;
  }

  /**
   * Null values are skipped, so a map entry holding null is left out. Map entries keep their key
   * as name, list items are unnamed, and any other value is written through toString. Example: a
   * map with a to "1" and l to ["x", "y"] gives "(a'1'l*'x'.'y'-)".
   */
  protected static void serializeCdmObject(Object pSource, CharSequence pPropertyHolderName, CdmSerializer pSerializer) throws Exception{
    if(pSource == null) {
      return;
    }
    if(pSource instanceof CharSequence) {
      pSerializer.property(pPropertyHolderName, (CharSequence)pSource);
    }
    else if(pSource instanceof Map) {
      pSerializer.startObject(pPropertyHolderName);
      Iterator vIt = ((Map)pSource).entrySet().iterator();
      while(vIt.hasNext()) {
        Map.Entry vEntry = (Map.Entry)vIt.next();
        serializeCdmObject(vEntry.getValue(), vEntry.getKey().toString(), pSerializer);
      }
      pSerializer.endObject(pPropertyHolderName);
    } else if(pSource instanceof List) {
      pSerializer.startArray(pPropertyHolderName);
      for(final Object vChild : (List)pSource) {
        serializeCdmObject(vChild, "", pSerializer);
      }
      pSerializer.endArray(pPropertyHolderName);
    } else {
      pSerializer.property(pPropertyHolderName, pSource.toString());
    }
  }

  protected Appendable fAppendable;
  /**
   * True right after a value's closing quote. Two unnamed values in a row get a '.' between them,
   * since "'x''y'" would read back as the single value x'y, while the parser skips the '.'.
   */
  protected boolean fPreviousIsCoat = false;

  public CdmSerializer() {
    fAppendable = new StringBuilder();
  }

  public CdmSerializer(Appendable pAppendable) {
    if(pAppendable == null) {
      fAppendable = new StringBuilder();
    } else {
      fAppendable = pAppendable;
    }
  }

  public Appendable getAppendable() {
    return fAppendable;
  }

  public void property(CharSequence pName, CharSequence pValue) throws Exception {
    if(pName.length() == 0) {
      if(fPreviousIsCoat) {
        fAppendable.append('.');
      }
    } else {
      xAppendName(pName);
    }
    fAppendable.append('\'');
    // Each quote is doubled, so "it's" is written as 'it''s'.
    for(int i=0, l= pValue.length(); i < l; i++) {
      char vC = pValue.charAt(i);
      if(vC == '\'') {
        fAppendable.append('\'');
      }
      fAppendable.append(vC);
    }
    fAppendable.append('\'');
    fPreviousIsCoat = true;
  }


  public void startObject(CharSequence pName) throws Exception {
    xAppendName(pName);
    fAppendable.append('(');
    fPreviousIsCoat = false;
  }

  public void endObject(CharSequence pName) throws Exception {
    fAppendable.append(')');
    fPreviousIsCoat = false;
  }

  public void startArray(CharSequence pName) throws Exception {
    xAppendName(pName);
    fAppendable.append('*');
    fPreviousIsCoat = false;
  }

  public void endArray(CharSequence pName) throws Exception {
    fAppendable.append('-');
    fPreviousIsCoat = false;
  }

  /**
   * The parser reads a name as a run of name characters and has no escape in names, so a name
   * holding any other character (quote, parenthesis, star, dash, blank...) is refused.
   */
  protected void xAppendName(CharSequence pName) throws Exception {
    for(int i=0, l= pName.length(); i < l; i++) {
      if(!CdmParser.isNameChar(pName.charAt(i))) {
        throw new Exception("Character '" + pName.charAt(i) + "' not allowed in a CDM name : " + pName);
      }
    }
    fAppendable.append(pName);
  }

}
