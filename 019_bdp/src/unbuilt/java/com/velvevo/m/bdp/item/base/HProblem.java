/*
 * Holds one problem report: a type, a code, a message and optional content, with the last three
 * cut to fixed lengths. Problems link through fNext into a singly linked chain, which XIterator
 * walks from any starting node. hWriteXml writes a "pb" element with typ, cd and msg attributes,
 * and the content, if present, as its text.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class HProblem implements IHProblem {
  /**
   * Read-only iterator over the chain. hasNext is true while the current node is non-null, and
   * next returns that node before moving to its fNext. It stops only at a null link, so the chain
   * must end.
   */
  public static class XIterator implements Iterator {
    protected HProblem fCurrentProblem = null;

    public XIterator(HProblem pCurrentProblem) {
      fCurrentProblem = pCurrentProblem;
    }

    public boolean hasNext() {
      return fCurrentProblem != null;
    }

    public Object next() {
      if (fCurrentProblem == null) {
        throw new NoSuchElementException();
      }
      HProblem vNextProblem = fCurrentProblem;
      fCurrentProblem = fCurrentProblem.fNext;
      return vNextProblem;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  protected String fType = null;
  protected String fCode = null;
  protected String fMsg = null;
  protected String fContent = null;
  protected HProblem fNext = null;

  /**
   * Goes through the setters so that the length caps also apply at construction.
   */
  public HProblem(String pType, String pCode, String pMsg, String pContent) {
    fType = pType;
    wSetCode(pCode);
    wSetMessage(pMsg);
    wSetContent(pContent);
  }

  public String hGetType() {
    return fType;
  }

  public String hGetCode() {
    return fCode;
  }

  public String hGetMessage() {
    return fMsg;
  }

  public String hGetContent() {
    return fContent;
  }

  public void hWriteXml(IHXmlWriter pWriter) throws Exception {
    pWriter.hWriteStartTag("pb");
    pWriter.hWriteAttribut("typ", hGetType());
    pWriter.hWriteAttribut("cd", hGetCode());
    pWriter.hWriteAttribut("msg", hGetMessage());
    String vContent = hGetContent();
    // Null content gives an empty "pb" element. Otherwise the content is written as text between
    // the open and close tags.
    if (vContent != null) {
      pWriter.hWriteEndOpenTag();
      pWriter.hWriteText(vContent);
      pWriter.hWriteCloseTag("pb");
    } else {
      pWriter.hWriteEndEmptyTag();
    }
  }

  /**
   * Keeps at most 80 characters: a 100-character code stores its first 80, and null stays null.
   * The message and content setters below work the same way with limits of 450 and 3800.
   */
  public void wSetCode(String pCode) {
    if (pCode != null) {
      if (pCode.length() > 80) {
        fCode = pCode.substring(0, 80);
      } else {
        fCode = pCode;
      }
    } else {
      fCode = null;
    }
  }

  public void wSetMessage(String pMsg) {
    if (pMsg != null) {
      if (pMsg.length() > 450) {
        fMsg = pMsg.substring(0, 450);
      } else {
        fMsg = pMsg;
      }
    } else {
      fMsg = null;
    }
  }

  public void wSetContent(String pContent) {
    if (pContent != null) {
      if (pContent.length() > 3800) {
        fContent = pContent.substring(0, 3800);
      } else {
        fContent = pContent;
      }
    } else {
      fContent = null;
    }
  }

  public HProblem wGetNextProblem() {
    return fNext;
  }

  /**
   * Replaces the link outright, so any chain that followed this node is detached from it.
   */
  public void wSetNextProblem(HProblem pNext) {
    fNext = pNext;
  }

  public Iterator wIterator() {
    return new XIterator(this);
  }
}
