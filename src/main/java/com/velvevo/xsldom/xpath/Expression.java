/*
 * Base of the compiled XPath expressions: each subclass evaluates itself through execute against
 * an XPathContext, and reports problems through that context's ErrorListener. serialize turns a
 * compiled tree back into XPath text by checking the runtime type of each node and recursing into
 * operands, function arguments, path steps and predicates, so every child appends to the same
 * StringBuilder. Operands, arguments and steps that the library keeps in non-public fields are
 * read by reflection through xField, so if one of those fields is renamed, serialization fails
 * with IllegalStateException. A type with no text form ends in UnsupportedOperationException,
 * which can come partway through, with pOut already partly written.
 */
package com.velvevo.xsldom.xpath;

import com.velvevo.xsldom.xalan.res.XSLMessages;
import com.velvevo.xsldom.xpath.axes.AncestorOrSelfWalker;
import com.velvevo.xsldom.xpath.axes.AncestorWalker;
import com.velvevo.xsldom.xpath.axes.AttributeIterator;
import com.velvevo.xsldom.xpath.axes.AttributeWalker;
import com.velvevo.xsldom.xpath.axes.AttributeWalkerOneStep;
import com.velvevo.xsldom.xpath.axes.AxesWalker;
import com.velvevo.xsldom.xpath.axes.ChildIterator;
import com.velvevo.xsldom.xpath.axes.ChildTestIterator;
import com.velvevo.xsldom.xpath.axes.DescendantIterator;
import com.velvevo.xsldom.xpath.axes.DescendantOrSelfWalker;
import com.velvevo.xsldom.xpath.axes.DescendantWalker;
import com.velvevo.xsldom.xpath.axes.FilterExprWalker;
import com.velvevo.xsldom.xpath.axes.FollowingSiblingWalker;
import com.velvevo.xsldom.xpath.axes.FollowingWalker;
import com.velvevo.xsldom.xpath.axes.LocPathIterator;
import com.velvevo.xsldom.xpath.axes.NamespaceWalker;
import com.velvevo.xsldom.xpath.axes.ParentWalker;
import com.velvevo.xsldom.xpath.axes.PrecedingSiblingWalker;
import com.velvevo.xsldom.xpath.axes.PrecedingWalker;
import com.velvevo.xsldom.xpath.axes.PredicatedNodeTest;
import com.velvevo.xsldom.xpath.axes.RootWalker;
import com.velvevo.xsldom.xpath.axes.RootWalkerMultiStep;
import com.velvevo.xsldom.xpath.axes.SelfWalker;
import com.velvevo.xsldom.xpath.axes.SelfWalkerOneStep;
import com.velvevo.xsldom.xpath.axes.UnionPathIterator;
import com.velvevo.xsldom.xpath.compiler.FuncLoader;
import com.velvevo.xsldom.xpath.compiler.FunctionTable;
import com.velvevo.xsldom.xpath.compiler.Keywords;
import com.velvevo.xsldom.xpath.functions.Function;
import com.velvevo.xsldom.xpath.functions.Function2Args;
import com.velvevo.xsldom.xpath.functions.Function3Args;
import com.velvevo.xsldom.xpath.functions.FunctionMultiArgs;
import com.velvevo.xsldom.xpath.functions.FunctionOneArg;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;
import com.velvevo.xsldom.xpath.operations.And;
import com.velvevo.xsldom.xpath.operations.Bool;
import com.velvevo.xsldom.xpath.operations.Div;
import com.velvevo.xsldom.xpath.operations.Equals;
import com.velvevo.xsldom.xpath.operations.Gt;
import com.velvevo.xsldom.xpath.operations.Gte;
import com.velvevo.xsldom.xpath.operations.Lt;
import com.velvevo.xsldom.xpath.operations.Lte;
import com.velvevo.xsldom.xpath.operations.Minus;
import com.velvevo.xsldom.xpath.operations.Mod;
import com.velvevo.xsldom.xpath.operations.Mult;
import com.velvevo.xsldom.xpath.operations.Neg;
import com.velvevo.xsldom.xpath.operations.NotEquals;
import com.velvevo.xsldom.xpath.operations.Operation;
import com.velvevo.xsldom.xpath.operations.Or;
import com.velvevo.xsldom.xpath.operations.Plus;
import com.velvevo.xsldom.xpath.operations.Quo;
import com.velvevo.xsldom.xpath.operations.UnaryOperation;
import com.velvevo.xsldom.xpath.operations.Variable;
import com.velvevo.xsldom.xpath.patterns.NodeTest;
import com.velvevo.xsldom.xpath.res.XPATHErrorResources;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * Base of the compiled XPath expressions of Xalan 2.1 (com.velvevo.xsldom, relocated by the build),
 * which the build takes from this source instead of the library: it has the members of the library
 * class, and serialize, which writes the expression back as XPath text. The functions of the
 * product (ZXPath) override serialize with their name and their arguments.
 */
public abstract class Expression implements Serializable {

  /**
   * Location used by error(); null until setSourceLocator is called.
   */
  protected SourceLocator m_slocator;

  public abstract XObject execute(XPathContext xctxt) throws TransformerException;

  /**
   * Default for every expression that does not override it: evaluation stays within the subtree of
   * the context node.
   */
  public boolean canTraverseOutsideSubtree() {
    return false;
  }

  public void setSourceLocator(SourceLocator locator) {
    m_slocator = locator;
  }

  /**
   * A failed assertion is raised as an unchecked RuntimeException carrying the formatted message,
   * not as the declared TransformerException.
   */
  public void assertion(boolean b, String msg) throws TransformerException {
    if (!b) throw new RuntimeException(XSLMessages.createXPATHMessage(XPATHErrorResources.ER_INCORRECT_PROGRAMMER_ASSERTION, new Object[] { msg }));
  }

  /**
   * With a null context the message is still formatted but reported nowhere. The warning is
   * located with the context's SAX locator, whereas error uses m_slocator.
   */
  public void warn(XPathContext xctxt, int msg, Object[] args) throws TransformerException {
    String fmsg = XSLMessages.createXPATHWarning(msg, args);
    if (null != xctxt) {
      ErrorListener eh = xctxt.getErrorListener();
      eh.warning(new TransformerException(fmsg, xctxt.getSAXLocator()));
    }
  }

  /**
   * Reported as fatal to the context's ErrorListener; this method throws only what that listener
   * throws, so whether evaluation stops depends on the listener. With a null context nothing is
   * reported.
   */
  public void error(XPathContext xctxt, int msg, Object[] args) throws TransformerException {
    String fmsg = XSLMessages.createXPATHMessage(msg, args);
    if (null != xctxt) {
      ErrorListener eh = xctxt.getErrorListener();
      eh.fatalError(new TransformerException(fmsg, m_slocator));
    }
  }

  /**
   * Writes this expression into pOut as XPath text that evaluates as it does: literals, variables,
   * operators (each in brackets), calls of the functions of the function table, location paths
   * (names in a namespace as a test on namespace-uri() and local-name(), their prefix being gone
   * once compiled) and unions.
   *
   * @throws UnsupportedOperationException for an expression that XPath text cannot give back (an
   *           extension function, a match pattern, a value computed at run time)
   */
  public void serialize(StringBuilder pOut) {
    // Uses the quote that does not occur in the string: it's becomes "it's"; a string holding
    // both, a'b"c, becomes concat('a', "'", 'b"c').
    if (this instanceof XString) {
      String vStr = ((XObject) this).str();
      if (vStr.indexOf('\'') < 0) pOut.append('\'').append(vStr).append('\'');
      else if (vStr.indexOf('"') < 0) pOut.append('"').append(vStr).append('"');
      // Both quotes: no XPath literal holds them, the apostrophes are joined in by concat.
      else pOut.append("concat('").append(vStr.replace("'", "', \"'\", '")).append("')");
    } else if (this instanceof XNumber) {
      // Numbers are written as their XPath string value.
      pOut.append(((XObject) this).str());
    } else if (this instanceof XBoolean) {
      // XPath has no literal for true or false, so they are written as the calls true() and
      // false().
      pOut.append(((XObject) this).str()).append("()");
    } else if (this instanceof Variable) {
      // The qualified name as stored in the variable, after the dollar sign.
      pOut.append('$').append(xField(this, Variable.class, "m_qname"));
    } else if (this instanceof Operation) {
      // Parentheses around every binary operation keep the compiled grouping whatever the
      // precedence: 1 + 2 * 3, compiled as Plus(1, Mult(2, 3)), comes out as (1 + (2 * 3)).
      pOut.append('(');
      ((Expression) xField(this, Operation.class, "m_left")).serialize(pOut);
      pOut.append(' ').append(xOperator()).append(' ');
      ((Expression) xField(this, Operation.class, "m_right")).serialize(pOut);
      pOut.append(')');
    } else if (this instanceof UnaryOperation) {
      // Neg, Bool and Number get their own opening; every other unary operation falls back to
      // string(, so a further unary subclass would be written as a string() call.
      pOut.append(this instanceof Neg ? "-(" : this instanceof Bool ? "boolean(" : this instanceof com.velvevo.xsldom.xpath.operations.Number ? "number(" : "string(");
      ((Expression) xField(this, UnaryOperation.class, "m_right")).serialize(pOut);
      pOut.append(')');
    } else if (this instanceof Function) {
      xSerializeFunction(pOut);
    } else if (this instanceof UnionPathIterator) {
      // The branches are joined by " | " in the order the union holds them.
      LocPathIterator[] vPaths = (LocPathIterator[]) xField(this, UnionPathIterator.class, "m_iterators");
      for (int i = 0; i < vPaths.length; i++) {
        if (i > 0) pOut.append(" | ");
        vPaths[i].serialize(pOut);
      }
    } else if (this instanceof LocPathIterator) {
      xSerializePath(pOut);
    } else {
      // Reached for any expression type not matched above; text already appended stays in pOut.
      throw new UnsupportedOperationException("No XPath text for the expression " + getClass().getName());
    }
  }

  /**
   * Checked in this order, and the first match wins; a type not listed throws.
   */
  protected String xOperator() {
    if (this instanceof Or) return "or";
    if (this instanceof And) return "and";
    if (this instanceof NotEquals) return "!=";
    if (this instanceof Equals) return "=";
    if (this instanceof Lte) return "<=";
    if (this instanceof Lt) return "<";
    if (this instanceof Gte) return ">=";
    if (this instanceof Gt) return ">";
    if (this instanceof Plus) return "+";
    if (this instanceof Minus) return "-";
    if (this instanceof Mult) return "*";
    if (this instanceof Div) return "div";
    if (this instanceof Mod) return "mod";
    if (this instanceof Quo) return "quo";
    throw new UnsupportedOperationException("No XPath operator for " + getClass().getName());
  }

  /**
   * Name under which the function table knows the class of this function, then its arguments, as
   * the functions of the library hold them (a function that keeps them in fields of its own writes
   * them in its own serialize).
   */
  protected void xSerializeFunction(StringBuilder pOut) {
    String vName = null;
    // The function names are read from the static name table of Keywords (null object for a static
    // field), each name mapped to an Integer id.
    Map<?, ?> vNames = (Map<?, ?>) xField(null, Keywords.class, "m_functions");
    for (Iterator<? extends Map.Entry<?, ?>> vIt = vNames.entrySet().iterator(); vIt.hasNext() && vName == null;) {
      Map.Entry<?, ?> vEntry = vIt.next();
      // The node type tests (node(), text()...) are there too, under their op code.
      int vId = ((Integer) vEntry.getValue()).intValue();
      // Ids beyond the function table, or with no loader, are not functions and are skipped.
      FuncLoader vLoader = vId < FunctionTable.m_functions.length ? FunctionTable.m_functions[vId] : null;
      if (vLoader == null) continue;
      // The built-in functions are named in the table without their package.
      String vClass = vLoader.getName().indexOf('.') < 0 ? Function.class.getPackage().getName() + "." + vLoader.getName() : vLoader.getName();
      // The first entry met whose class equals the exact class of this object gives the name; a
      // subclass of a listed function class does not match.
      if (getClass().getName().equals(vClass)) vName = vEntry.getKey().toString();
    }
    if (vName == null) throw new UnsupportedOperationException("No function of the function table is a " + getClass().getName());
    pOut.append(vName).append('(');
    // A function that is not a FunctionOneArg is written with no arguments, as name().
    Expression[] vArgs = new Expression[0];
    if (this instanceof FunctionOneArg) {
      Expression[] vMore = this instanceof FunctionMultiArgs ? (Expression[]) xField(this, FunctionMultiArgs.class, "m_args") : null;
      // Three fixed slots, then any further arguments from m_args appended after them.
      vArgs = new Expression[] { ((FunctionOneArg) this).getArg0(), this instanceof Function2Args ? ((Function2Args) this).getArg1() : null,
          this instanceof Function3Args ? ((Function3Args) this).getArg2() : null };
      if (vMore != null) {
        Expression[] vAll = new Expression[3 + vMore.length];
        System.arraycopy(vArgs, 0, vAll, 0, 3);
        System.arraycopy(vMore, 0, vAll, 3, vMore.length);
        vArgs = vAll;
      }
    }
    // Writing stops at the first null slot: substring(s, 2) leaves the third slot null, so the
    // call ends after its second argument.
    for (int i = 0; i < vArgs.length && vArgs[i] != null; i++) {
      if (i > 0) pOut.append(',');
      vArgs[i].serialize(pOut);
    }
    pOut.append(')');
  }

  /**
   * The steps of the path (walkers), or the single step that the compiler made into an iterator of
   * its own (without walker).
   */
  protected void xSerializePath(StringBuilder pOut) {
    // A null first walker means the compiler folded a single step into this iterator itself.
    AxesWalker vStep = ((LocPathIterator) this).getFirstWalker();
    if (vStep == null) {
      if (this instanceof ChildIterator) {
        // A bare child iterator selects every child, written as node().
        pOut.append("node()");
      } else if (this instanceof DescendantIterator) {
        boolean vFromRoot = (Boolean) xField(this, DescendantIterator.class, "m_fromRoot");
        // Example with a test on para: descendant-or-self from the root gives //para, and from the
        // context .//para; without self, /descendant::para or descendant::para.
        if ((Boolean) xField(this, DescendantIterator.class, "m_orSelf")) pOut.append(vFromRoot ? "//" : ".//");
        else pOut.append(vFromRoot ? "/descendant::" : "descendant::");
        pOut.append(xNodeTest((NodeTest) this));
      } else {
        // Attribute iterators get the @ abbreviation; any other single step is written as its node
        // test alone, which XPath reads on the child axis.
        pOut.append(this instanceof AttributeIterator ? "@" : "").append(xNodeTest((NodeTest) this));
      }
      xSerializePredicates((PredicatedNodeTest) this, pOut);
      return;
    }
    for (boolean vFirst = true; vStep != null; vStep = vStep.getNextWalker()) {
      // A root step writes the leading slash and leaves vFirst set, so the next step does not get
      // a second one: /a/b[1] comes out as /, a, /b, then [1].
      if (vStep instanceof RootWalker || vStep instanceof RootWalkerMultiStep) {
        pOut.append('/');
        continue;
      }
      if (!vFirst) pOut.append('/');
      vFirst = false;
      if (vStep instanceof FilterExprWalker) {
        pOut.append('(');
        ((Expression) xField(vStep, FilterExprWalker.class, "m_expr")).serialize(pOut);
        pOut.append(')');
      } else {
        // xAxis gives "" for the child axis, so such a step is written as its test alone.
        String vAxis = xAxis(vStep);
        String vTest = xNodeTest(vStep);
        // The abbreviations . and .. apply only without predicates, so self::node()[1] keeps its
        // long form.
        if (vAxis.equals("self::") && vTest.equals("node()") && vStep.getPredicateCount() == 0) pOut.append('.');
        else if (vAxis.equals("parent::") && vTest.equals("node()") && vStep.getPredicateCount() == 0) pOut.append("..");
        else pOut.append(vAxis).append(vTest);
      }
      xSerializePredicates(vStep, pOut);
    }
  }

  protected static void xSerializePredicates(PredicatedNodeTest pStep, StringBuilder pOut) {
    // Reads the predicate array directly; only the first getPredicateCount entries are written,
    // each in its own brackets.
    Expression[] vPredicates = (Expression[]) xField(pStep, PredicatedNodeTest.class, "m_predicates");
    for (int i = 0; i < pStep.getPredicateCount(); i++) {
      pOut.append('[');
      vPredicates[i].serialize(pOut);
      pOut.append(']');
    }
  }

  protected static String xAxis(AxesWalker pStep) {
    if (pStep instanceof AttributeWalker || pStep instanceof AttributeWalkerOneStep) return "@";
    if (pStep instanceof ParentWalker) return "parent::";
    if (pStep instanceof SelfWalker || pStep instanceof SelfWalkerOneStep) return "self::";
    if (pStep instanceof DescendantOrSelfWalker) return "descendant-or-self::";
    if (pStep instanceof DescendantWalker) return "descendant::";
    if (pStep instanceof AncestorOrSelfWalker) return "ancestor-or-self::";
    if (pStep instanceof AncestorWalker) return "ancestor::";
    if (pStep instanceof FollowingSiblingWalker) return "following-sibling::";
    if (pStep instanceof FollowingWalker) return "following::";
    if (pStep instanceof PrecedingSiblingWalker) return "preceding-sibling::";
    if (pStep instanceof PrecedingWalker) return "preceding::";
    if (pStep instanceof NamespaceWalker) return "namespace::";
    // Walkers not listed here, the child walker among them, fall to the child axis, whose name
    // XPath lets the text leave out.
    return "";
  }

  /**
   * Node test of a step: a name (in a namespace: any name, filtered on namespace-uri() and
   * local-name()), text(), comment(), processing-instruction() or node().
   */
  protected static String xNodeTest(NodeTest pTest) {
    // The node types the test accepts, as a bit mask; any mask not listed below becomes node().
    int vShow = (Integer) xField(pTest, NodeTest.class, "m_whatToShow");
    String vName = pTest.getLocalName();
    String vNs = pTest.getNamespace();
    switch (vShow) {
    case 0x4:
    case 0xC:
      return "text()";
    case 0x80:
      return "comment()";
    case 0x40:
      // A test with no target, or with the wildcard, writes processing-instruction() with no
      // argument.
      return (vName == null || vName.length() == 0 || vName.equals(NodeTest.WILD)) ? "processing-instruction()" : "processing-instruction('" + vName + "')";
    case 0x1:
    case 0x2:
    case 0x1000:
      // A name with no namespace is written as it is, wildcard included.
      if (vNs == null || vNs.length() == 0) return vName;
      // The prefix is gone once compiled, so the namespace is tested by URI: urn:x with local name
      // p gives *[namespace-uri()='urn:x' and local-name()='p']; with the wildcard, only the
      // namespace-uri() test is left.
      return "*[namespace-uri()='" + vNs + "'" + (vName.equals(NodeTest.WILD) ? "" : " and local-name()='" + vName + "'") + "]";
    default:
      return "node()";
    }
  }

  /**
   * Value of a field that the library keeps to its own package (pObj null for a static field).
   */
  protected static Object xField(Object pObj, Class<?> pDeclaring, String pName) {
    try {
      // getDeclaredField looks only in pDeclaring itself, not in its superclasses, so the class
      // that declares the field must be given exactly.
      Field vField = pDeclaring.getDeclaredField(pName);
      // Lets the field be read even though it is not public.
      vField.setAccessible(true);
      return vField.get(pObj);
    } catch (ReflectiveOperationException e) {
      // A missing or unreadable field is rethrown unchecked, naming its class and field.
      throw new IllegalStateException("Xalan field " + pDeclaring.getName() + "." + pName, e);
    }
  }
}
