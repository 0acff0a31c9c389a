/*
 * Holds the setup of a simple generation service bound to a prescription: the IHM source data, the
 * destination data, and named generator properties filled in by the loader. It creates
 * HSDialogGenSimple dialogs and resolves the destination once to a filesystem source under the
 * publications space. It also keeps the last generator set, so the dialog can read that
 * generator's status. Initialisation needs a prescription; the universe form always throws.
 */
package com.velvevo.m.ge.service.gensimple;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeVolatile;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class WServiceGenSimple extends WService {

  protected IServiceData fIhmSourceDonnee = null;
  /**
   * Set by the prescription form of wInit to a fixed volatile value.
   */
  protected IHDonnee fDestinationDonnee = null;
  
  /**
   * Property code to data; a repeated code replaces the earlier data, since put overwrites.
   */
  protected Map fProprietesGen = new HashMap();
  
  /**
   * Transient, so both are null again after deserialisation; the destination is then rebuilt on
   * first use.
   */
  protected transient IHSource fDestination = null;
  protected transient IGenerator fGenerateurCourant = null;

  private static final long serialVersionUID = 1517415755355051363L;

  @Override
  public IWSDialog hNewDialog() {
    return new HSDialogGenSimple(this);
  }

  public IHSource hGetDestination(final IHDialog context) throws Exception {
    // Resolved only on the first call; later calls return the same source even with another dialog
    // as context.
    if (fDestination == null)
      fDestination = new HSourceFs(null, SrcFeatureAlternateUrl.getFilePath(hGetUnivers().hGetEspacePublications()), "/").hFindSource(fDestinationDonnee.hGetValue(context, this, null));
    return fDestination;
  }

  public IGenerator hGetGenerateurCourant() {
    return fGenerateurCourant;
  }

  public String hGetUriIhmSource(final IHDialog context) throws Exception {
    return fIhmSourceDonnee.hGetValue(context, this, null);
  }

  public String hGetNewTraces() {
    // Always empty; the dialog uses this only when it has gathered no messages of its own.
    return "";
  }

  public IHDonnee hGetUriDestination() throws Exception {
    return fDestinationDonnee;
  }

  public void hSetGenerateurCourant(final IGenerator generateur, final IHDialog pDialog) throws Exception {
    fGenerateurCourant = generateur;
    // Each property value is computed against the given dialog now and passed to the generator, so
    // this must run before generate.
    for (Iterator iter = fProprietesGen.entrySet().iterator(); iter.hasNext();) {
      Entry entry = (Entry)iter.next();
      generateur.setProperty((String)entry.getKey(), ((IServiceData)entry.getValue()).hGetValue(pDialog, this, null));
    }
  }
  
  public void wInit(final IWPrescription pPresc, final String pCode) throws Exception {
    super.wInit(pPresc, pCode);
    // For a prescription whose ID is abc, this builds /gen/abc/.
    StringBuffer buf = new StringBuffer("/gen/").append(hGetPrescription().hGetID()).append("/"); 
    fDestinationDonnee = new HDonneeVolatile(buf.toString());
  }

  public void wInit(final IWUnivers pUnivers, final String pCode) throws Exception {
    // The throw makes a prescription mandatory for this service type.
    throw HLogMgr.hNewException(
        new StringBuffer().append("Le service '").append(pCode).append("' doit être associé à une prescription, non à un univers.").toString());
  }
  
  public void xAddPropriete(final String pCode, final IServiceData pDonnee) {
    fProprietesGen.put(pCode, pDonnee);
  }

  public void xSetUrlIhmSource(final IServiceData pDonnee) {
    fIhmSourceDonnee = pDonnee;
  }
}
