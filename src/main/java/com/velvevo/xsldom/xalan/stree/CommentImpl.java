package com.velvevo.xsldom.xalan.stree;

import org.w3c.dom.Comment;

/**
 * Comment of the Xalan source tree that a builder can extend with appendText, like TextImpl.
 */
public class CommentImpl extends TextImpl implements Comment {

  public CommentImpl(DocumentImpl pDoc, char[] pCh, int pStart, int pLength) {
    // pLength chars of pCh from pStart are the first run of the comment; later runs come through
    // appendText.
    super(pDoc, pCh, pStart, pLength);
  }

  @Override
  public short getNodeType() {
    return COMMENT_NODE;
  }

  @Override
  public String getNodeName() {
    return "#comment";
  }

  @Override
  public String getLocalName() {
    return "#comment";
  }
}
