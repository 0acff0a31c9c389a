/*
 * Jelly tag that fetches a computed value (IHDonneeCalculate) and either stores it in a context
 * variable or writes it to the tag output. xDoTag looks for a result provider in this order: the
 * referenced agent, then the referenced service if it implements IWServiceAvecResultat, then the
 * agent or service attached to the dialog. The chosen provider's result goes to xTreatDonnee,
 * which renders it according to format and var. If no provider qualifies, the tag emits nothing
 * and sets no variable.
 */
package com.velvevo.m.co.jelly;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import org.apache.commons.jelly.XMLOutput;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ZTagResultat extends ZTag {

  public static final String FORMAT_TEXT = "text";
  public static final String FORMAT_XML = "xml";

  protected Object fRefAgent = null;
  protected Object fRefService = null;
  protected Object fRefDialog = null;
  protected Object fArguments = null;
  protected String fFormat = null;
  protected String fVar = null;


  public ZTagResultat() {
    super();
  }

  @Override
  protected void xDoTag(XMLOutput output) throws Exception {
    IWAgentAvecResultat agent = wGetAgentAvecResultat(wGetRefAgent(fRefAgent));

    // The same dialog is resolved once and passed to whichever provider is chosen below.
    IHDialog dialog = wGetRefDialogDefault(fRefDialog);

    IHDonneeCalculate resultat;
    if (agent != null) {
      resultat = agent.hGetResultat(dialog, fArguments);
      xTreatDonnee(resultat, output);
    } else {
      IWService service = wGetRefService(fRefService);
      if ((service != null) && (service instanceof IWServiceAvecResultat)) {
        resultat = ((IWServiceAvecResultat) service).hGetResultat(dialog, fArguments);
        xTreatDonnee(resultat, output);
      } else {
        // Last fallback: the dialog's own owner; a dialog of any other type, or an owner without
        // results, ends the tag silently.
        if (dialog instanceof IWADialog) {
          IWAgentAvecResultat ag = wGetAgentAvecResultat(((IWADialog) dialog).hGetAgent());
          if (ag != null) {
            resultat = ag.hGetResultat(dialog, fArguments);
            xTreatDonnee(resultat, output);
          }
        } 
        else if (dialog instanceof IWSDialog) {
          IWService s = ((IWSDialog) dialog).hGetService();
          if (s instanceof IWServiceAvecResultat) {
            resultat = ((IWServiceAvecResultat) s).hGetResultat(dialog, fArguments);
            xTreatDonnee(resultat, output);
          }
        }
      }
    }
  }

  protected void xTreatDonnee(IHDonneeCalculate donnee, XMLOutput output) throws Exception {
    // A null format means text; any value other than text or xml sets no variable and sends
    // nothing to the output.
    String format = (fFormat != null) ? fFormat : FORMAT_TEXT;
    if (fVar != null) {
      if (format.equals(FORMAT_TEXT)) {
        // Text with var stores the raw object from hGetValue, not its written form.
        getContext().setVariable(fVar, donnee.hGetValue());
      } else if (format.equals(FORMAT_XML)) throw HLogMgr.hNewException("Format XML avec variable Non codé...");
    } else {
      // Without var, the value is first serialized into a character buffer, then replayed as text
      // or parsed as XML.
      HBufferStreamChar buff = new HBufferStreamChar();
      try {
        donnee.hWriteValue(buff);
        if (format.equals(FORMAT_TEXT)) buff.hSendToSaxHandler(output);
        else if (format.equals(FORMAT_XML)) {
          // Parsed SAX events go straight into the Jelly output, so the written value must be
          // well-formed XML.
          XMLReader reader = new SAXParser();
          // Pas de résolution d'entités ni de DTD externes
          reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          reader.setContentHandler(output);
          reader.parse(new InputSource(buff.hGetReader(false)));
        }
      } catch (Exception e) {
        throw e;
      } finally {
        // Runs after success or failure, so the buffer is always released.
        buff.hClose();
      }

    }
  }

  public String getFormat() {
    return fFormat;
  }

  public Object getRefAgent() {
    return fRefAgent;
  }

  public Object getRefDialog() {
    return fRefDialog;
  }

  public Object getRefService() {
    return fRefService;
  }

  public String getVar() {
    return fVar;
  }

  public void setFormat(String format) {
    fFormat = format;
  }

  public void setRefAgent(Object agent) {
    fRefAgent = agent;
  }

  public void setRefDialog(Object dialog) {
    fRefDialog = dialog;
  }

  public void setRefService(Object sce) {
    fRefService = sce;
  }

  public void setVar(String var) {
    fVar = var;
  }

  public Object getArguments() {
    return fArguments;
  }

  /**
   * Passed unchanged as the second argument of every hGetResultat call in xDoTag.
   */
  public void setArguments(Object args) {
    fArguments = args;
  }


  
}
