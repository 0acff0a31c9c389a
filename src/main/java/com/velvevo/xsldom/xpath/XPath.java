package com.velvevo.xsldom.xpath;

import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xpath.objects.XObject;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
 * The Xalan XPath (ApacheXPath, relocated) that keeps the prefix resolver it was compiled with, so
 * that it can be executed with a context and a node only.
 */
public class XPath extends ApacheXPath {

  protected PrefixResolver fPrefixResolver;

  public XPath(String pExpr, SourceLocator pLocator, PrefixResolver pPrefixResolver, int pType) throws TransformerException {
    super(pExpr, pLocator, pPrefixResolver, pType);
    // Kept so that execute(pXctxt, pContextNode) can fall back on the resolver the expression was
    // compiled with.
    fPrefixResolver = pPrefixResolver;
  }

  public static XPath createXPath(String pExpr, SourceLocator pLocator, PrefixResolver pPrefixResolver, int pType) throws TransformerException {
    return new XPath(pExpr, pLocator, pPrefixResolver, pType);
  }

  /**
   * Evaluates the expression from pContextNode. Prefixes met at run time (key(), extension calls)
   * resolve through the namespace context of pXctxt when its owner has set one, else through the
   * resolver given at compile time.
   */
  public XObject execute(XPathContext pXctxt, Node pContextNode) throws TransformerException {
    // A namespace context set on pXctxt takes precedence, and the compile-time resolver is used
    // only when it is null.
    PrefixResolver vPrefixResolver = pXctxt.getNamespaceContext();
    return execute(pXctxt, pContextNode, vPrefixResolver != null ? vPrefixResolver : fPrefixResolver);
  }
}
