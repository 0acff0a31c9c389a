/*
 * Reads CDM text, where a name followed by '(' opens an object closed by ')', a name followed by
 * '*' opens an array closed by '-', and a name followed by a quote holds a value that ends at the
 * next single quote, a doubled quote standing for one quote. Name finds the next marker and keeps
 * a stack of open structures, while Value reads quoted values. parse pushes every event to an
 * ICdmHandler in one pass, while setSource followed by the goto methods walks the same text step
 * by step, with fCurrStatus deciding which step is allowed next. Parsers are recycled through a
 * shared pool.
 */
package eu.velvevo.fw.syntax.cdm;

import com.velvevo.s.fw.utils.CharSeqSegment;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HIntArrayList;

import java.util.ArrayList;

/**
 * Parseur de CDM. Ce parseur possède une méthode de parsing synchrone ({@link #parse(CharSequence, ICdmHandler)}), et une exploration pas à pas
 * via {@link #setSource(CharSequence)} puis {@link #gotoNextData()}, {@link #gotoNextSiblingData()} ou {@link #gotoFirstChildData()}.
 * <p>Les instances peuvent être réutilisées via {@link #getPooledParser()} et {@link #freePooledParser(CdmParser)}.
 */
public class CdmParser  implements ICdmParser {

  /**
   * Shared by all threads; every access is inside a block synchronized on the list itself.
   */
  protected static ArrayList<CdmParser> sPool = new ArrayList();

  /**
   * Hands out the most recently freed parser, or a new one when the pool is empty; the caller
   * gives it back with freePooledParser once done.
   */
  public static CdmParser getPooledParser(){
    synchronized (sPool) {
      int vL = sPool.size();
      if(vL > 0) {
        return (CdmParser) sPool.remove(vL - 1);
      }else{
        return new CdmParser();
      }
    }
  }

  /**
   * Drops the parser's reference to its last source before pooling it.
   */
  public static void freePooledParser(CdmParser pParser){
    synchronized (sPool) {
      pParser.setSource(null);
      sPool.add(pParser);
    }
  }

  protected Name fCurrName = new Name();
  protected Value fValueParser = new Value();
  /**
   * Status of the last step taken by the goto methods: STATUS_START after setSource, STATUS_FAILED
   * after any step throws, after which every goto method throws until setSource is called again.
   */
  protected int fCurrStatus =STATUS_START;
  /**
   * Set only when a step lands on a property, so after any other step it still holds the last
   * value read.
   */
  protected CharSequence fCurrValue = null;

  /**
   * The segment's start and length mark the current name in the source; for a closing marker they
   * are restored from the stack to the name of the structure being closed, and an unnamed marker
   * gives an empty name.
   */
  public static class Name extends CharSeqSegment {
    protected int fNextWord = 0;
    /**
     * Two ints per open object or array: its name start (the marker's own offset when unnamed),
     * then its name length; the depth is therefore size / 2.
     */
    protected HIntArrayList fObjectStack = new HIntArrayList(6);

    @Override
    public void reset(CharSequence pSubCharSeq, int pStart, int pEnd) {
      super.reset(pSubCharSeq, pStart, pEnd);
      fObjectStack.clear();
    }

    /**
     * Scans from the segment start for the next event and leaves fNextWord just after the marker
     * read; characters that are neither markers nor name characters, such as blanks or '.', are
     * skipped. Example for "a'1'b(c'2')": started at 4, it reads name "b", pushes (4, 1) and
     * returns STATUS_OBJECT_START with fNextWord 6; started later at 10, the ')' pops (4, 1) back,
     * so the name reads "b" again with STATUS_OBJECT_END.
     */
    protected int searchNextName() throws Exception {
      CharSequence vCdm = fSubCharSeq;
      int vLen = vCdm.length();
      fLength = 0;
      char vChar;
      vSearch:
      while (fStart < vLen) {
        vChar = vCdm.charAt(fStart);
        switch (vChar) {
          case '(':
            fNextWord = fStart + 1;
            fLength = 0;
            fObjectStack.addInt(fStart);
            fObjectStack.addInt(fLength);
            return STATUS_OBJECT_START;
          case ')':
            fNextWord = fStart + 1;
            int vStackLen = fObjectStack.size();
            if(vStackLen == 0) {
              throw new Exception("Parsing CDM failed, too many ) : " + vCdm);
            }
            fLength = fObjectStack.removeInt(--vStackLen);
            fStart = fObjectStack.removeInt(--vStackLen);
            return STATUS_OBJECT_END;
          case '*':
            fNextWord = fStart + 1;
            fLength = 0;
            fObjectStack.addInt(fStart);
            fObjectStack.addInt(fLength);
            return STATUS_ARRAY_START;
          case '-':
            fNextWord = fStart + 1;
            fLength = 0;
            vStackLen = fObjectStack.size();
            if(vStackLen == 0) {
              throw new Exception("Parsing CDM failed, too many - : " + vCdm);
            }
            fLength = fObjectStack.removeInt(--vStackLen);
            fStart = fObjectStack.removeInt(--vStackLen);
            return STATUS_ARRAY_END;
          case '\'':
            fNextWord = fStart + 1;
            fLength = 0;
            return STATUS_PROPERTY;
          default:
            if (isNameChar(vChar)) {
              break vSearch;
            }
          }
        fStart++;
      }
      // Running off the end counts as a normal end only when every opened structure has been
      // closed.
      if(fStart >= vLen){
        if(fObjectStack.size() != 0) {
          throw new Exception("Parsing CDM failed, not enough ): " + vCdm);
        }
        return STATUS_END;
      }
      // The name spans consecutive name characters, then the loop below looks for its marker,
      // allowing only non-name characters in between, so "a b'1'" fails on 'b' while "a '1'" is
      // read as a property named a.
      int vEnd = fStart + 1;
      while(vEnd < vLen && isNameChar(vCdm.charAt(vEnd))) {
        vEnd++;
      }
      fLength = vEnd - fStart;
      if(fStart >= vLen) {
        throw new Exception("Characters not allowed at the end : " + vCdm);
      }
      fNextWord = vEnd;
      while(fNextWord < vLen) {
        vChar = vCdm.charAt(fNextWord);
        switch (vChar) {
          case '(':
            fNextWord++;
            fObjectStack.addInt(fStart);
            fObjectStack.addInt(fLength);
            return STATUS_OBJECT_START;
          case '*':
            fNextWord++;
            fObjectStack.addInt(fStart);
            fObjectStack.addInt(fLength);
            return STATUS_ARRAY_START;
          case '\'':
            fNextWord++;
            return STATUS_PROPERTY;
          default:
            if (isNameChar(vChar)) {
              throw new Exception("Character '" + vChar + "' not allowed at offset " + (fNextWord) + " : " + vCdm);
            }
        }
        fNextWord++;
      }
      throw new Exception("Characters not allowed at the end : " + vCdm);
    }

    /**
     * With pIsObject it pops the entry pushed for the structure just opened, and fNextWord goes
     * back to the name start, so a later scan from there finds the same name again.
     */
    protected void rewindBeforeCurrName(boolean pIsObject) throws Exception {
      if (pIsObject) {
        int vSize = fObjectStack.size() - 1;
        fObjectStack.removeInt(vSize--); // Au passage on vire le dernier objet ajouté, l'objet courant
        fObjectStack.removeInt(vSize);
      }
      fNextWord = getStart();
    }

  }

  public static class Value extends CharSeqSegment {
    protected int fNextWord = 0;
    /**
     * Reused across values; it is filled only once a doubled quote is met.
     */
    protected StringBuilder fUnescapedValue = new StringBuilder();

    /**
     * pStart is the offset just after the opening quote. Without a doubled quote the result is
     * this segment, otherwise fUnescapedValue; both are reused, so the next call overwrites the
     * value and a caller that keeps it must copy it. Null means no closing quote was found;
     * otherwise fNextWord ends just past the closing quote.
     */
    protected CharSequence parseValue(int pStart) {
      fStart = pStart;
      fLength = 0;
      CharSequence vCdm = fSubCharSeq;
      int vLen = vCdm.length();
      char vChar;
      int vEnd = fStart;
      boolean vUseUnescapedValue = false; // Le passage sur un double apostrophe rend le value() invalide, on renverra le fUnescapeValue
      while(vEnd < vLen) {
        vChar = vCdm.charAt(vEnd);
        switch (vChar) {
          case '\'':
            // Example: reading "it''s'" copies "it" at the first quote, appends the second quote
            // once, adds 's', and the last quote closes the value, giving "it's".
            if(vEnd + 1 < vLen && vCdm.charAt(vEnd + 1) == vChar) { // Vérifie si ce n'est pas un double apostrophe (escape d'un '), si oui on passe sur le second '
              if(!vUseUnescapedValue) {
                vUseUnescapedValue = true;
                fUnescapedValue.setLength(0);
                fUnescapedValue.append(vCdm, fStart, vEnd); // Ajout de tous les segments propres
              }
              vEnd++; // auto next
            } else {
              fNextWord = vEnd + 1;
              fLength = vEnd - fStart;
              return vUseUnescapedValue ? fUnescapedValue : this; // we return unescaped value if double quote has been found.
            }
          }
        if(vUseUnescapedValue) {
          fUnescapedValue.append(vChar);
        }
        vEnd++; // next char
      }
      return null;
    }

  }

  /**
   * Drives the handler from the start to the end of pSeq in one pass. The name given to the
   * handler is the same reused segment each time, as is the value, so a handler must copy whatever
   * it keeps. After each event the scan resumes at the end of what was read: just past the marker,
   * or past the closing quote for a property.
   */
  @Override
  public void parse(CharSequence pSeq, ICdmHandler pHandler) throws Exception {
    fCurrName.reset(pSeq, 0, 0);
    fValueParser.reset(pSeq, 0, 0);
    try {
      int vStatus;
      CharSequence vVal;

      while(true) {
        vStatus = fCurrName.searchNextName();
        switch (vStatus) {
          case STATUS_END: // la fin du cdm, on quitte
            return;
          case STATUS_OBJECT_START:
            pHandler.startObject(fCurrName);
            fCurrName.setStart(fCurrName.fNextWord);
            break;
          case STATUS_OBJECT_END:
            pHandler.endObject(fCurrName);
            fCurrName.setStart(fCurrName.fNextWord);
            break;
          case STATUS_PROPERTY:
            vVal = fValueParser.parseValue(fCurrName.fNextWord);
            if(vVal != null) { // Property found !!
              pHandler.property(fCurrName, vVal);
              fCurrName.setStart(fValueParser.fNextWord);
            } else {
              throw new Exception("Parsing CDM failed : " + pSeq);
            }
            break;
          case STATUS_FAILED:
            throw new Exception("Parsing CDM failed : " + pSeq);
          case STATUS_ARRAY_START:
            pHandler.startArray(fCurrName);
            fCurrName.setStart(fCurrName.fNextWord);
            break;
          case STATUS_ARRAY_END:
            pHandler.endArray(fCurrName);
            fCurrName.setStart(fCurrName.fNextWord);
            break;
        }
      }
    } finally {
      // Runs even when the handler or the scan throws, and the Name reset also empties the
      // structure stack.
      fCurrName.reset(null, 0, 0);
      fValueParser.reset(null, 0, 0);
    }
  }




  /**
   * Starts a step-by-step walk of pSeq at STATUS_START; the first gotoNextData or
   * gotoFirstChildData reads from offset 0.
   */
  @Override
  public void setSource(CharSequence pSeq) {
    fCurrName.reset(pSeq, 0, 0);
    fValueParser.reset(pSeq, 0, 0);
    fCurrStatus =STATUS_START;
    fCurrValue = null;
  }

  /**
   * Moves past the current item without entering it. For a start, the matching close is found by
   * counting nesting, and the entry pushed for it is popped because its closing marker will never
   * be read; scanning then resumes after the close. A property resumes after its value, an end
   * just after its marker, so the result may be the parent's end or STATUS_END.
   */
  @Override
  public int gotoNextSiblingData() throws Exception {
    try {
      switch (fCurrStatus) {
        case STATUS_OBJECT_START:
          int vEnd = seekEndObject(fCurrName.fNextWord);
          fCurrName.rewindBeforeCurrName(true);
          nextData(vEnd);
          break;
        case STATUS_OBJECT_END:
        case STATUS_ARRAY_END:
          nextData(fCurrName.fNextWord);
          break;
        case STATUS_ARRAY_START:
          vEnd = seekEndArray(fCurrName.fNextWord);
          fCurrName.rewindBeforeCurrName(true);
          nextData(vEnd);
          break;
        case STATUS_PROPERTY:
          nextData(fValueParser.fNextWord);
          break;
        default:
          throw new Exception("CDM parser : gotoNextSiblingData() not allowed in this context.");
      }
      return fCurrStatus;
    } catch (Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Enters the structure just opened; on an empty one such as "a()" the first child step returns
   * STATUS_OBJECT_END.
   */
  @Override
  public int gotoFirstChildData() throws Exception{
    try {
      switch (fCurrStatus) {
        case STATUS_START:
          nextData(0);
          break;
        case STATUS_OBJECT_START:
        case STATUS_ARRAY_START:
          nextData(fCurrName.fNextWord);
          break;
        default:
          throw new Exception("CDM parser : gotoFirstChildData() not allowed in this context.");
      }
      return fCurrStatus;
    } catch (Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Steps through every event in text order, ends included; at STATUS_END it throws, which also
   * sets STATUS_FAILED.
   */
  @Override
  public int gotoNextData() throws Exception{
    try {
      switch (fCurrStatus) {
        case STATUS_START:
          nextData(0);
          break;
        case STATUS_OBJECT_START:
        case STATUS_OBJECT_END:
        case STATUS_ARRAY_START:
        case STATUS_ARRAY_END:
          nextData(fCurrName.fNextWord);
          break;
        case STATUS_PROPERTY:
          nextData(fValueParser.fNextWord);
          break;
        default:
          throw new Exception("CDM parser : no more data.");
      }
      return fCurrStatus;
    } catch (Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Jumps to the close of the innermost open structure and reports it as STATUS_OBJECT_END, for
   * arrays too. When the current step opened a structure, the top stack entry is that structure;
   * otherwise it is the enclosing one, whose kind isObjectOpenedAt reads back from the text.
   * Example: in "a(b'1'c'2')" at property b, the popped entry is (0, 1), the '(' at 1 marks an
   * object, the close is found at 10, and the step ends with name "a" and fNextWord 11.
   */
  @Override
  public int gotoEnd() throws Exception {
    try {
      int vStackLen = fCurrName.fObjectStack.size();
      if(vStackLen == 0) {
        throw new Exception("CDM parser : gotoParentData() not allowed in root context.");
      }
      int vLen = fCurrName.fObjectStack.removeInt(--vStackLen);
      int vStart = fCurrName.fObjectStack.removeInt(--vStackLen);
      int vEnd;
      switch (fCurrStatus) {
        case STATUS_OBJECT_START:
          vEnd = seekEndObject(fCurrName.fNextWord);
          break;
        case STATUS_OBJECT_END:
        case STATUS_ARRAY_END:
          vEnd = isObjectOpenedAt(vStart) ? seekEndObject(fCurrName.fNextWord) : seekEndArray(fCurrName.fNextWord);
          break;
        case STATUS_PROPERTY:
          vEnd = isObjectOpenedAt(vStart) ? seekEndObject(fValueParser.fNextWord) : seekEndArray(fValueParser.fNextWord);
          break;
        case STATUS_ARRAY_START:
          vEnd = seekEndArray(fCurrName.fNextWord);
          break;
        default:
          throw new Exception("CDM parser : gotoEnd() not allowed in this context.");
      }
      fCurrName.fNextWord = vEnd;
      fCurrName.setSegment(vStart, vLen);
      fCurrStatus = STATUS_OBJECT_END;
      return fCurrStatus;
    } catch (Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Undoes the read of the current start or property so that the next gotoNextData reads it again.
   * For a start, the pushed entry is popped and the name offset becomes the resume point. For a
   * property, the value's fNextWord, where gotoNextData resumes, is set back to the name start.
   * fCurrStatus is left as it was.
   */
  @Override
  public void rewindBeforeCurrentData() throws Exception {
    try {
      switch (fCurrStatus) {
        case STATUS_OBJECT_START:
        case STATUS_ARRAY_START:
          fCurrName.rewindBeforeCurrName(true);
          break;
        case STATUS_PROPERTY:
          fValueParser.fNextWord = fCurrName.getStart();
          break;
        default:
          throw new Exception("CDM parser : revertBeforeCurrentData not allowed.");
      }
    } catch (Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  @Override
  public CharSequence getCurrName() throws Exception {
    return fCurrName;
  }

  @Override
  public int getCurrStatus() throws Exception {
    return fCurrStatus;
  }

  @Override
  public CharSequence getCurrValue() throws Exception {
    return fCurrValue;
  }

  /**
   * Counts the open structures, including one just opened by the current step.
   */
  @Override
  public int getCurrDepth() throws Exception {
    return fCurrName.fObjectStack.size() / 2;
  }

  public boolean currNameEquals(CharSequence pName){
    return HCharSeqUtil.equals(fCurrName, pName);
  }

  /**
   * Accepts '0' through 'z': digits, letters and the signs between them such as '_' and '@', but
   * no quote, parenthesis, '*', '-', '.' or blank.
   */
  protected static boolean isNameChar(char pChar) {
    return pChar > '/' && pChar < '{'; // !(pChar >= '{' || pChar <= '/')
  }

  /**
   * pStart is a name start or an unnamed marker offset taken from the stack; names hold no marker,
   * so the first '(' or '*' from there is the one that opened the structure.
   */
  private boolean isObjectOpenedAt(int pStart) {
    CharSequence vSeq = fCurrName.getSubCharSequence();
    while (vSeq.charAt(pStart) != '(' && vSeq.charAt(pStart) != '*') {
      pStart++;
    }
    return vSeq.charAt(pStart) == '(';
  }


  /**
   * Reads the event at pOffset; a property's value is read right away into fCurrValue.
   */
  protected void nextData(int pOffset) throws Exception {
    fCurrName.setStart(pOffset);
    fCurrStatus = fCurrName.searchNextName();
    if(fCurrStatus == STATUS_PROPERTY) {
      fCurrValue = fValueParser.parseValue(fCurrName.fNextWord);
    }
  }

  /**
   * Returns the offset just past the ')' that closes the object whose content starts at pOffset,
   * counting nested '(' and ')' on the way. A quote starts an inner scan up to a quote it takes as
   * closing, so markers inside a value such as 'a)b' are not counted. Throws when no such close
   * exists.
   */
  protected int seekEndObject(int pOffset) throws Exception {
    CharSequence vSeq = fCurrName.getSubCharSequence();
    int vLen = vSeq.length();
    int vDeep = 0;
    char vC;
    for(int vOffset = pOffset; vOffset < vLen; vOffset++){
      vC = vSeq.charAt(vOffset);
      switch (vC) {
        case '(': vDeep++; break;
        case ')': if(vDeep == 0) {
                    return vOffset + 1;
                  } else {
                    vDeep--;
                  };
                  break;
        case '\'': do{
                    if(++vOffset >= vLen){
                      break;
                    }
                    vC = vSeq.charAt(vOffset);
                  } while(vC != '\'' || (vOffset + 1 != vLen && vSeq.charAt(vOffset + 1) == '\'')); // Vérifie si ce n'est pas un double apostrophe (escape d'un '), si oui on passe sur le second '
      }
    }
    throw new Exception("Parsing CDM failed, end object not found: " + vSeq);
  }

  /**
   * The same search for arrays, nesting on '*' and '-'; a '-' inside a value such as '-1' is
   * therefore not taken as the close.
   */
  protected int seekEndArray(int pOffset) throws Exception {
    CharSequence vSeq = fCurrName.getSubCharSequence();
    int vLen = vSeq.length();
    int vDeep = 0;
    char vC;
    for(int vOffset = pOffset; vOffset < vLen; vOffset++){
      vC = vSeq.charAt(vOffset);
      switch (vC) {
        case '*': vDeep++; break;
        case '-': if(vDeep == 0) {
                    return vOffset + 1;
                  } else {
                    vDeep--;
                  };
                  break;
        case '\'': do{
                    if(++vOffset >= vLen){
                      break;
                    }
                    vC = vSeq.charAt(vOffset);
                  } while(vC != '\'' || (vOffset + 1 != vLen && vSeq.charAt(vOffset + 1) == '\'')); // Vérifie si ce n'est pas un double apostrophe (escape d'un '), si oui on passe sur le second '
      }
    }
    throw new Exception("Parsing CDM failed, end array not found: " + vSeq);
  }

}
