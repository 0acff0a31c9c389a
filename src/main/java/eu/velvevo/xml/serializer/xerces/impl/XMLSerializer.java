package eu.velvevo.xml.serializer.xerces.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import org.apache.xml.serialize.Method;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.xml.serializer.IDOMSerializer;
import eu.velvevo.xml.serializer.xerces.OutputFormat;

/**
 * Sérialiseur XML de Xerces (org.apache.xml.serialize) utilisable comme handler de sérialisation
 * (événements SAX, texte et commentaires en CharSequence) ou comme sérialiseur DOM, et qui peut
 * déclarer de lui-même les espaces de noms employés par les éléments et attributs écrits sans que
 * leur préfixe ait été déclaré (autoDeclareNamespaces).
 */
public class XMLSerializer extends org.apache.xml.serialize.XMLSerializer implements ISerializerHandler, IDOMSerializer {

  /**
   * Format XML par défaut : encodage UTF-8, sans indentation.
   */
  public static final OutputFormat XML_OUTPUT = new OutputFormat(Method.XML, null, false);

  public XMLSerializer() {
    super();
  }

  public XMLSerializer(OutputStream pOutput, OutputFormat pFormat) {
    super(pOutput, pFormat);
  }

  public XMLSerializer(Writer pWriter, OutputFormat pFormat) {
    super(pWriter, pFormat);
  }

  /**
   * Si pAuto, un élément ou un attribut dont le préfixe n'est pas lié à son espace de noms à cet
   * endroit reçoit la déclaration xmlns qui manque ; en sérialisation DOM, c'est la correction des
   * espaces de noms de Xerces (setNamespaces).
   */
  public void autoDeclareNamespaces(boolean pAuto) {
    // This sets fNamespaces, which startElement and endElement both test. Set it before writing,
    // because changing it between a start and its end would leave the namespace push and pop
    // unbalanced.
    setNamespaces(pAuto);
  }

  @Override
  public IDOMSerializer asDOMSerializer() throws IOException {
    // The base call prepares the DOM output. Returning this rather than the base result gives
    // callers the IDOMSerializer type.
    super.asDOMSerializer();
    return this;
  }

  /**
   * Ecrit pNode (et son contenu) à la position courante de la sortie, par exemple un élément DOM au
   * milieu d'un flux d'événements SAX.
   */
  @Override
  public void serializeNode(Node pNode) throws IOException {
    super.serializeNode(pNode);
  }

  @Override
  public void startDocument() throws SAXException {
    // Repart d'un contexte d'espaces de noms vierge (où seul "xml" est lié).
    reset();
    super.startDocument();
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    // A SAX source may give an empty qName, so the local name stands in for it. This must run
    // before super.startElement, which writes the mappings collected by startPrefixMapping on this
    // element.
    if (fNamespaces) xDeclareNamespaces(pUri, (pQName == null || pQName.length() == 0) ? pLocalName : pQName, pAtts);
    super.startElement(pUri, pLocalName, pQName, pAtts);
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    super.endElement(pUri, pLocalName, pQName);
    // The pop comes after the element is closed and matches the pushContext in xDeclareNamespaces.
    // The same fNamespaces test keeps the two balanced.
    if (fNamespaces) fNSBinder.popContext();
  }

  @Override
  public void characters(CharSequence pStr) throws SAXException {
    // Copied into an array for the char[] variant. An empty sequence results in a zero-length
    // call.
    char[] vChars = pStr.toString().toCharArray();
    characters(vChars, 0, vChars.length);
  }

  @Override
  public void comment(CharSequence pStr) throws SAXException {
    char[] vChars = pStr.toString().toCharArray();
    comment(vChars, 0, vChars.length);
  }

  /**
   * Ouvre le contexte d'espaces de noms de l'élément : y lie les préfixes déclarés pour lui
   * (startPrefixMapping, attributs xmlns), puis ajoute les déclarations qui manquent à son nom et
   * à ceux de ses attributs.
   */
  protected void xDeclareNamespaces(String pUri, String pQName, Attributes pAtts) throws SAXException {
    // One context per element, popped in endElement.
    fNSBinder.pushContext();
    // _prefixes maps URI to prefix, hence the swapped arguments. These mappings are bound first so
    // that the checks below see them.
    if (_prefixes != null) {
      for (Object vEntry : _prefixes.entrySet()) {
        xBindPrefix((String) ((Map.Entry<?, ?>) vEntry).getValue(), (String) ((Map.Entry<?, ?>) vEntry).getKey());
      }
    }
    if (pAtts != null) {
      for (int i = 0; i < pAtts.getLength(); i++) {
        String vName = pAtts.getQName(i);
        // A plain xmlns attribute binds the default namespace, that is, the empty prefix.
        if ("xmlns".equals(vName)) xBindPrefix("", pAtts.getValue(i));
        else if (vName != null && vName.startsWith("xmlns:")) xBindPrefix(vName.substring(6), pAtts.getValue(i));
      }
    }
    // This runs only after every explicit declaration of the element is bound, so a prefix already
    // declared here is not declared twice.
    xDeclareIfUnbound(pQName, pUri, true);
    if (pAtts != null) {
      for (int i = 0; i < pAtts.getLength(); i++) {
        xDeclareIfUnbound(pAtts.getQName(i), pAtts.getURI(i), false);
      }
    }
  }

  /**
   * Déclare le préfixe de pQName pour pUri s'il n'y est pas déjà lié. Un attribut sans préfixe
   * n'est dans aucun espace de noms : il n'a rien à déclarer.
   */
  protected void xDeclareIfUnbound(String pQName, String pUri, boolean pElement) throws SAXException {
    // A name with no namespace, or an attribute whose name starts with xmlns, needs no
    // declaration.
    if (pUri == null || pUri.length() == 0 || pQName == null || pQName.startsWith("xmlns")) return;
    int vColon = pQName.indexOf(':');
    // An unprefixed element uses the default namespace, so its prefix is the empty string.
    if (vColon < 0 && !pElement) return;
    String vPrefix = vColon < 0 ? "" : pQName.substring(0, vColon);
    // Prefixes are looked up in the form the symbol table returns. An unbound prefix gives no URI,
    // so the test fails and the prefix is declared.
    if (!pUri.equals(fNSBinder.getURI(fSymbolTable.addSymbol(vPrefix)))) {
      // startPrefixMapping makes the element write the xmlns declaration. Binding the prefix as
      // well stops a later attribute with the same prefix from declaring it again.
      startPrefixMapping(vPrefix, pUri);
      xBindPrefix(vPrefix, pUri);
    }
  }

  protected void xBindPrefix(String pPrefix, String pUri) {
    // Both strings are stored through the symbol table, the form the binder looks up.
    fNSBinder.declarePrefix(fSymbolTable.addSymbol(pPrefix), fSymbolTable.addSymbol(pUri));
  }
}
