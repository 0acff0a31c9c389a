/*
 * Builds a generator from the component's settings, runs it on the agent's instance and returns
 * it. hGenerate reads the generator class, the properties text, the publication folder and the
 * destination folder through the dialog. It then takes mode, support and language from the
 * dialog's generator context if there is one, and runs generate between initDestination and
 * closeDestination. The nested dialog calls hGenerate on its default action and answers the
 * destination status as plain text.
 */
package com.velvevo.m.ge.agent.callgen;

import com.velvevo.m.co.agent.HADialog;
import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.composant.callgen.WComposantCallGen;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.log.HLogMgr;

import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import java.io.File;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Agent d'appel d'un générateur : son dialogue crée le générateur de la classe classGenerator, lui
 * donne ses propriétés (propertiesGenerator, au format d'un fichier properties), la publication
 * (dossier pubPath) et la destination (dossier destPath), puis génère l'instance de l'agent.
 */
public class HAgentCallGen extends HAgent {

  public HAgentCallGen(IWComposant pComposant, IWInstFormation pInstance) {
    super(pComposant, pInstance);
  }

  /**
   * Génère l'instance de l'agent dans la destination pour le dialogue pDialog.
   * @return le générateur, une fois la destination rendue.
   */
  public IGenerator hGenerate(IHDialog pDialog) throws Exception {
    WComposantCallGen vComp = (WComposantCallGen) fComposant;
    String vClassGen = vComp.hGetClassGenerator().getString(pDialog, this, null);
    IGenerator vGenerator;
    try {
      // The class needs a public no-argument constructor; any failure here, including a class that
      // does not implement IGenerator, is rethrown with a message naming the class.
      vGenerator = (IGenerator) Class.forName(vClassGen).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "La classe de générateur '" + vClassGen + "' de l'agent " + this + " est introuvable.");
    }
    Properties vProps = new Properties();
    // The text is read in java.util.Properties format, so "a=1" and "b=2" on two lines give two
    // setProperty calls with the string values "1" and "2".
    vProps.load(new StringReader(vComp.hGetProperties().getString(pDialog, this, null)));
    for (Iterator vIt = vProps.entrySet().iterator(); vIt.hasNext();) {
      Map.Entry vEntry = (Map.Entry) vIt.next();
      vGenerator.setProperty((String) vEntry.getKey(), vEntry.getValue());
    }
    File vPub = new File(vComp.hGetPubPath().getString(pDialog, this, null));
    // The publication folder must already exist, while the destination below is created with its
    // parents when missing.
    if (!vPub.isDirectory())
      throw HLogMgr.hNewException("Le dossier de publication '" + vPub + "' de l'agent " + this + " est introuvable.");
    // The canonical path resolves relative paths and ".." segments before the folder becomes the
    // root.
    vGenerator.setPubRoot(new HSourceFs(null, vPub.getCanonicalPath(), "/"));
    File vDest = new File(vComp.hGetDestPath().getString(pDialog, this, null));
    vDest.mkdirs();
    vGenerator.setDestRoot(new HSourceFs(null, vDest.getCanonicalPath(), "/"));
    IUser vUser = pDialog.hGetUser();
    String vMode = null, vSupport = null, vLang = null;
    // Outside a generator context, mode, support and language stay null.
    if (pDialog.hGetContext() instanceof HContextGenerator) {
      HContextGenerator vContext = (HContextGenerator) pDialog.hGetContext();
      vMode = vContext.hGetMode();
      vSupport = vContext.hGetSupport();
      vLang = vContext.hGetLang();
    }
    vGenerator.initDestination();
    // vFailed stays true if generate throws, so closeDestination is told that the run failed; the
    // exception still propagates to the caller.
    boolean vFailed = true;
    try {
      // The user is passed only when it is an IWUser, otherwise null.
      vGenerator.generate(fInstance, vUser instanceof IWUser ? (IWUser) vUser : null, vMode, vSupport, vLang);
      vFailed = false;
    } finally {
      vGenerator.closeDestination(vFailed);
    }
    return vGenerator;
  }

  protected Class xGetClassDialog() {
    return HDialogCallGen.class;
  }

  /**
   * Dialogue de l'agent : l'action par défaut, Generer, génère et répond le statut de la
   * destination (texte).
   */
  public static class HDialogCallGen extends HADialog implements ISenderHttpResponse {

    public static final String CDACTION_GENERER = "Generer";

    protected IGenerator fGenerator = null;

    protected String wGetDefaultCdAction() {
      return CDACTION_GENERER;
    }

    /**
     * Generer keeps the generator and returns this dialog, so the response comes from
     * sendDialogResult; any other action follows HADialog.
     */
    protected IHDialog xExecute() throws Exception {
      if (CDACTION_GENERER.equals(hGetCdAction())) {
        fGenerator = ((HAgentCallGen) fAgent).hGenerate(this);
        return this;
      }
      return super.xExecute();
    }

    /**
     * null until a Generer action has run.
     */
    public Object getDialogResult(IExecFrame pExecFrame) {
      return fGenerator != null ? this : null;
    }

    public void sendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vOut = pResp.getWriter();
      // A single line "status=" followed by the destination status code.
      vOut.write("status=" + fGenerator.getDestStatus() + "\n");
      vOut.flush();
    }
  }
}
