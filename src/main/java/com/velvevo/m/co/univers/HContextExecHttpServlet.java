package com.velvevo.m.co.univers;

import com.velvevo.i.co.connecteur.IWConnecteurHttpServlet;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;

/**
 * The build and write methods join the configured prefixes with no separator between them, so each
 * prefix must carry its own slashes. A null prefix is appended as the text "null" by the hBuild
 * methods, while the hWrite methods throw NullPointerException from Writer.write.
 */
public class HContextExecHttpServlet implements IWContextExec {

   protected String                            fUrlDomaine                 = null;

   protected String                            fUrlWebApp                  = null;

   protected String                            fUrlIhm                     = null;

   protected String                            fUrlPublications            = null;

   protected String                            fUrlServletAgent            = null;

   protected String                            fUrlServletService          = null;

   protected String                            fUrlServletAcceuilUnivers   = null;

   protected String                            fUrlJsp                     = null;

   protected IWConnecteurHttpServlet           fConnecteur                 = null;

   protected HashMap                           fUrlJspFiles                = new HashMap();

   /**
    * Result is domaine + webapp + agent servlet + "/" + universe code + "/" + root instance ID,
    * then "/" + path for each hierarchy agent, then "/" + agent path. With two hierarchy agents,
    * five slashes follow the servlet prefix.
    */
   public final String hBuildUrlAbsAgent (IWAgent aAgent, IWADialog aDialog) throws Exception {
      StringBuffer lBuffer = new StringBuffer();
      // With an empty hierarchy, the root instance ID is followed directly by "/" and the agent
      // path.
      List lHier = aDialog.hGetHier();

      // Inclusion de l'url du domaine
      lBuffer.append(fUrlDomaine);

      // Inclusion de l'url de la webapp
      lBuffer.append(fUrlWebApp);

      // Inclusion de l'url de servlet d'agent
      lBuffer.append(fUrlServletAgent);

      // Inclusion de l'id de l'univers
      lBuffer.append('/');
      lBuffer.append(aDialog.hGetCdUnivers());

      // Inclusion de l'id de l'agent racine
      lBuffer.append('/');
      lBuffer.append(aAgent.hGetInstance().hGetID());

      // Transcription des agents de navigation
      for (int i = 0; i < lHier.size(); i++) {
         lBuffer.append('/');
         lBuffer.append(((IWAgent) lHier.get(i)).hGetAgentPath());
      }

      // Inclusion de l'agent
      lBuffer.append('/');
      lBuffer.append(aAgent.hGetAgentPath());

      // Retour de la chaine de caractère
      return lBuffer.toString();
   }

   public final String hBuildUrlAbsRessource (String aRessPath, IWUnivers aUnivers) throws Exception {
      // The extra 64 characters are only a capacity hint; longer prefixes just make the buffer
      // grow.
      StringBuffer lBuffer = new StringBuffer(aRessPath.length() + 64);

      // Inclusion de l'url du domaine
      lBuffer.append(fUrlDomaine);

      // Inclusion de l'url des publications
      lBuffer.append(fUrlPublications);

      // le chemin de ressource élémentaire
      lBuffer.append(aRessPath);

      // Retour de la chaine de caractère
      return lBuffer.toString();
   }

   /**
    * The URN is appended right after the universe code with no separator, so it must begin with
    * its own.
    */
   public final String hBuildUrlAbsService (IWService aService) throws Exception {
      StringBuffer lBuffer = new StringBuffer(128);

      // Inclusion de l'url du domaine
      lBuffer.append(fUrlDomaine);

      // Inclusion de l'url de la webapp
      lBuffer.append(fUrlWebApp);

      // Inclusion de l'url de servlet de service
      lBuffer.append(fUrlServletService);

      // Inclusion de l'id de l'univers
      lBuffer.append('/');
      lBuffer.append(aService.hGetUnivers().hGetCode());

      // Construction de l'URN du service
      lBuffer.append(aService.hGetUrn());

      // Retour de la chaine de caractère
      return lBuffer.toString();
   }

   /**
    * Same layout as hBuildUrlAbsAgent without the domain, giving a path from the domain root.
    */
   public final String hBuildUrlInDomainAgent (IWAgent aAgent, IWADialog aDialog) throws Exception {
      StringBuffer lBuffer = new StringBuffer();
      List lHier = aDialog.hGetHier();

      // Inclusion de l'url de la webapp
      lBuffer.append(fUrlWebApp);

      // Inclusion de l'url de servlet d'agent
      lBuffer.append(fUrlServletAgent);

      // Inclusion de l'id de l'univers
      lBuffer.append('/');
      lBuffer.append(aDialog.hGetCdUnivers());

      // Inclusion de l'id de l'agent racine
      lBuffer.append('/');
      lBuffer.append(aAgent.hGetInstance().hGetID());

      // Transcription des agents de navigation
      for (int i = 0; i < lHier.size(); i++) {
         lBuffer.append('/');
         lBuffer.append(((IWAgent) lHier.get(i)).hGetAgentPath());
      }

      // Inclusion de l'agent
      lBuffer.append('/');
      lBuffer.append(aAgent.hGetAgentPath());

      // Retour de la chaine de caractère
      return lBuffer.toString();
   }

   /**
    * Same as hBuildUrlAbsRessource without the domain.
    */
   public final String hBuildUrlInDomainRessource (String aRessPath, IWUnivers aUnivers) throws Exception {
      StringBuffer lBuffer = new StringBuffer(aRessPath.length() + 64);

      // Inclusion de l'url des publications
      lBuffer.append(fUrlPublications);

      // le chemin de ressource élémentaire
      lBuffer.append(aRessPath);

      // Retour de la chaine de caractère
      return lBuffer.toString();
   }

   public final String hBuildUrlInDomainService (IWService aService) throws Exception {
      StringBuffer lBuffer = new StringBuffer(128);

      // Inclusion de l'url de la webapp
      lBuffer.append(fUrlWebApp);

      // Inclusion de l'url de servlet de service
      lBuffer.append(fUrlServletService);

      // Inclusion de l'id de l'univers
      lBuffer.append('/');
      lBuffer.append(aService.hGetUnivers().hGetCode());

      // Construction de l'URN du service
      lBuffer.append(aService.hGetUrn());

      // Retour de la chaine de caractère
      return lBuffer.toString();
   }

   /**
    * Same layout as hBuildUrlAbsAgent without the domain or webapp, giving a path inside the
    * webapp.
    */
   public final String hBuildUrlInWebappAgent (IWAgent aAgent, IWADialog aDialog) throws Exception {
      StringBuffer lBuffer = new StringBuffer();
      List lHier = aDialog.hGetHier();

      // Inclusion de l'url de servlet d'agent
      lBuffer.append(fUrlServletAgent);

      // Inclusion de l'id de l'univers
      lBuffer.append('/');
      lBuffer.append(aDialog.hGetCdUnivers());

      // Inclusion de l'id de l'agent racine
      lBuffer.append('/');
      lBuffer.append(aAgent.hGetInstance().hGetID());

      // Transcription des agents de navigation
      for (int i = 0; i < lHier.size(); i++) {
         lBuffer.append('/');
         lBuffer.append(((IWAgent) lHier.get(i)).hGetAgentPath());
      }

      // Inclusion de l'agent
      lBuffer.append('/');
      lBuffer.append(aAgent.hGetAgentPath());

      // Retour de la chaine de caractère
      return lBuffer.toString();
   }

   public final String hBuildUrlInWebappService (IWService aService) throws Exception {
      StringBuffer lBuffer = new StringBuffer(128);

      // Inclusion de l'url de servlet de service
      lBuffer.append(fUrlServletService);

      // Inclusion de l'id de l'univers
      lBuffer.append('/');
      lBuffer.append(aService.hGetUnivers().hGetCode());

      // Construction de l'URN du service
      lBuffer.append(aService.hGetUrn());

      // Retour de la chaine de caractère
      return lBuffer.toString();
   }

   /**
    * Writes the same characters as hBuildUrlAbsAgent, streamed without building a string.
    */
   public final void hWriteUrlAbsAgent (Writer aWriter, IWAgent aAgent, IWADialog aDialog) throws Exception {
      List lHier = aDialog.hGetHier();

      // Inclusion de l'url du domaine
      aWriter.write(fUrlDomaine);

      // Inclusion de l'url de la webapp
      aWriter.write(fUrlWebApp);

      // Inclusion de l'url de servlet d'agent
      aWriter.write(fUrlServletAgent);

      // Inclusion de l'id de l'univers
      aWriter.write('/');
      aWriter.write(aDialog.hGetCdUnivers());

      // Inclusion de l'id de l'agent racine
      aWriter.write('/');
      aWriter.write(aAgent.hGetInstance().hGetID());

      // Transcription des agents de navigation
      for (int i = 0; i < lHier.size(); i++) {
         aWriter.write('/');
         aWriter.write(((IWAgent) lHier.get(i)).hGetAgentPath());
      }
      // This slash belongs to the agent path and keeps the output identical to the hBuild variant.
      aWriter.write('/');

      // Inclusion de l'agent
      aWriter.write(aAgent.hGetAgentPath());

   }

   /**
    * Same output as hBuildUrlAbsService.
    */
   public final void hWriteUrlAbsService (Writer aWriter, IWService aService) throws Exception {
      aWriter.write(fUrlDomaine);
      aWriter.write(fUrlWebApp);
      aWriter.write(fUrlServletService);
      aWriter.write('/');
      aWriter.write(aService.hGetUnivers().hGetCode());
      aWriter.write(aService.hGetUrn());
   }

   /**
    * Same output as hBuildUrlInDomainAgent.
    */
   public final void hWriteUrlInDomainAgent (Writer aWriter, IWAgent aAgent, IWADialog aDialog) throws Exception {
      List lHier = aDialog.hGetHier();

      // Inclusion de l'url de la webapp
      aWriter.write(fUrlWebApp);

      // Inclusion de l'url de servlet d'agent
      aWriter.write(fUrlServletAgent);

      // Inclusion de l'id de l'univers
      aWriter.write('/');
      aWriter.write(aDialog.hGetCdUnivers());

      // Inclusion de l'id de l'agent racine
      aWriter.write('/');
      aWriter.write(aAgent.hGetInstance().hGetID());

      // Transcription des agents de navigation
      for (int i = 0; i < lHier.size(); i++) {
         aWriter.write('/');
         aWriter.write(((IWAgent) lHier.get(i)).hGetAgentPath());
      }
      aWriter.write('/');

      // Inclusion de l'agent
      aWriter.write(aAgent.hGetAgentPath());
   }

   public final void hWriteUrlInDomainService (Writer aWriter, IWService aService) throws Exception {
      // Inclusion de l'url de la webapp
      aWriter.write(fUrlWebApp);
      // Inclusion de l'url de servlet de service
      aWriter.write(fUrlServletService);
      // Inclusion de l'id de l'univers
      aWriter.write('/');
      aWriter.write(aService.hGetUnivers().hGetCode());
      // Construction de l'URN du service
      aWriter.write(aService.hGetUrn());
   }

   /**
    * Same output as hBuildUrlInWebappAgent.
    */
   public final void hWriteUrlInWebappAgent (Writer aWriter, IWAgent aAgent, IWADialog aDialog) throws Exception {
      List lHier = aDialog.hGetHier();

      // Inclusion de l'url de servlet d'agent
      aWriter.write(fUrlServletAgent);

      // Inclusion de l'id de l'univers
      aWriter.write('/');
      aWriter.write(aDialog.hGetCdUnivers());

      // Inclusion de l'id de l'agent racine
      aWriter.write('/');
      aWriter.write(aAgent.hGetInstance().hGetID());

      // Transcription des agents de navigation
      for (int i = 0; i < lHier.size(); i++) {
         aWriter.write('/');
         aWriter.write(((IWAgent) lHier.get(i)).hGetAgentPath());
      }
      aWriter.write('/');

      // Inclusion de l'agent
      aWriter.write(aAgent.hGetAgentPath());
   }

   public final void hWriteUrlInWebappService (Writer aWriter, IWService aService) throws Exception {
      // Inclusion de l'url de servlet de service
      aWriter.write(fUrlServletService);
      // Inclusion de l'id de l'univers
      aWriter.write('/');
      aWriter.write(aService.hGetUnivers().hGetCode());
      // Construction de l'URN du service
      aWriter.write(aService.hGetUrn());
   }

   public final IWConnecteurHttpServlet hGetConnecteur () {
      return this.fConnecteur;
   }

   /**
    * Retourne le type du contexte d'execution : <br>
    * http-servlet
    */
   public final String hGetType () {
      return "http-servlet";
   }

   /**
    * Retourne la chaine de caractère de l'URL du domaine à laquelle on ajoute la ressource demandée
    * (chemin relatif ou absolu)
    */
   public final String hGetUrlDomaine () {
      return fUrlDomaine;
   }

   public final String hGetUrlIhm () {
      return fUrlIhm;
   }

   public final String hGetUrlJsp () {
      return fUrlJsp;
   }

   /**
    * The result for each file name is cached on first use. Later hSetUrlJsp calls do not update
    * names already cached.
    */
   public final String hGetUrlJsp (String aNomFichier) {
      String lRes = (String) fUrlJspFiles.get(aNomFichier);
      if (lRes == null) {
         if (fUrlJsp == null) {
            HLogMgr.hPublishException("L'url pour les JSP n'est pas correctement paramétré dans le contexte d'execution Http de l'univers.");
         }
         lRes = fUrlJsp.concat(aNomFichier);
         fUrlJspFiles.put(aNomFichier, lRes);
      }
      return lRes;
   }

   public final String hGetUrlPublications () {
      return fUrlPublications;
   }

   public final String hGetUrlServletAcceuilUnivers () {
      return fUrlServletAcceuilUnivers;
   }

   public final String hGetUrlServletAgent () {
      return fUrlServletAgent;
   }

   public final String hGetUrlServletService () {
      return fUrlServletService;
   }

   public final String hGetUrlWebApp () {
      return fUrlWebApp;
   }

   /**
    * The class must implement IWConnecteurHttpServlet and have a public no-arg constructor. Any
    * failure, including a failed cast, is rethrown with a message added.
    */
   public final void hSetConnecteurByClassName (String aClassName) throws Exception {
      try {
         this.fConnecteur = (IWConnecteurHttpServlet) (Class.forName(aClassName).newInstance());
      } catch (Exception e) {
         throw (Exception) HLogMgr.hAddMessage(e, "L'instanciation du connecteur entre le contexte d'execution et les dialogues a échoué.");
      }
   }

   public final void hSetUrlDomaine (String aUrl) {
      fUrlDomaine = aUrl;
   }

   public final void hSetUrlIhm (String aUrl) {
      fUrlIhm = aUrl;
   }

   public final void hSetUrlJsp (String aUrl) {
      fUrlJsp = aUrl;
   }

   /**
    * A "file:" value is read as a local path and turned into an absolute file URL. If the
    * conversion fails, the raw value is kept. For example "file:/data/pub" becomes
    * "file:/data/pub/" when that directory exists, since File.toURL adds the slash for
    * directories.
    */
   public final void hSetUrlPublications (String aUrl) {
      if (aUrl != null && aUrl.startsWith("file:")) {
         File lFile = new File(aUrl.substring(5));
         try {
            aUrl = lFile.toURL().toExternalForm();
         } catch (Exception e) {
         }
      }
      this.fUrlPublications = aUrl;
   }

   public final void hSetUrlServletAcceuilUnivers (String aUrl) {
      fUrlServletAcceuilUnivers = aUrl;
   }

   public final void hSetUrlServletAgent (String aUrl) {
      fUrlServletAgent = aUrl;
   }

   public final void hSetUrlServletService (String aUrl) {
      fUrlServletService = aUrl;
   }

   public final void hSetUrlWebApp (String aUrl) {
      fUrlWebApp = aUrl;
   }
}
