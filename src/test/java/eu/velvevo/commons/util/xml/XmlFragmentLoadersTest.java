/*
 * Checks two SAX fragment handlers running inside a parent handler on one pooled XMLReader.
 * BeanLoader builds an object from an element naming its class and fills it from the element's
 * children through setters. FragmentSaxHandlerToXml copies an element's children back into XML
 * text. The parent Action hands the reader to each one when their element starts. The reader comes
 * from HPoolXmlReader and is given back in finally.
 */
package eu.velvevo.commons.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class XmlFragmentLoadersTest {

  /**
   * Its class name goes in the bean element's class attribute; the role, max and on children fill
   * the three fields through the setters.
   */
  public static class Bean {
    String fRole;
    int fMax;
    boolean fOn;
    public void setRole(String pRole) { fRole = pRole; }
    public void setMax(int pMax) { fMax = pMax; }
    public void setOn(boolean pOn) { fOn = pOn; }
  }

  /** Action qui confie l'élément "bean" à un BeanLoader et les enfants de "batch" à FragmentSaxHandlerToXml. */
  static class Action extends FragmentSaxHandlerBase {
    Object fBean;
    FragmentSaxHandlerToXml fBatch;

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      if (pLocalName == "bean") {
        BeanLoader vLoader = new BeanLoader();
        // The loader receives the parent's context before it takes the reader over.
        vLoader.setContext(getContext());
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAtts);
        // The object is taken now, but its setters run later as the parser goes through the
        // element's children, so its fields are only read once parse has ended.
        fBean = vLoader.getLoadedObject();
      } else if (pLocalName == "batch") {
        fBatch = new FragmentSaxHandlerToXml();
        // Only the children are copied, so the text starts with <task and holds no batch tag.
        fBatch.initSaxHandlerForChildren(fXMLReader);
      }
      return true;
    }
  }

  @Test
  void loadsBeanAndCopiesChildrenAsXml() throws Exception {
    String vXml = "<action><bean class='" + Bean.class.getName() + "' tag='t'><role> a&amp;b </role><max value='7'/><on>true</on></bean>"
        + "<batch><task code='x&lt;y' q='&quot;'>1 &amp; 2 &gt; 0<sub/></task></batch></action>";
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    Action vAction = new Action();
    try {
      vAction.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(vXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    Bean vBean = (Bean) vAction.fBean;
    // Trace: " a&amp;b " is unescaped and trimmed to "a&b"; max comes from a value attribute and
    // on from text content.
    assertEquals("a&b", vBean.fRole);
    assertEquals(7, vBean.fMax);
    assertEquals(true, vBean.fOn);

    String vCopy = vAction.fBatch.getStringBuilder().toString();
    // The copy escapes again: &lt; and &quot; in attributes, &amp; and &gt; in text, attribute
    // quotes written as double quotes, and the empty element as <sub/>.
    assertEquals("<task code=\"x&lt;y\" q=\"&quot;\">1 &amp; 2 &gt; 0<sub/></task>", vCopy);
    // Re-parsing the copy shows it is well-formed XML and unescapes to the original values.
    Element vTask = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(vCopy))).getDocumentElement();
    assertEquals("x<y", vTask.getAttribute("code"));
    assertEquals("1 & 2 > 0", vTask.getTextContent());
  }
}
