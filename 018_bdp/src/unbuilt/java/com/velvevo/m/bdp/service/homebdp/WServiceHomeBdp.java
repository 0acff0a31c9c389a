/*
 * Holds the configuration of a home service: the codes of the services it hands navigation, object
 * display, search and repository access to, and the result page for each home action. Its dialog
 * reads these through the getters. hGetRepository resolves the repository service code once and
 * caches the repository in a transient field.
 */
package com.velvevo.m.bdp.service.homebdp;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceHomeBdp extends WService {

  /**
   * Codes of the services a dialog delegates to. Each defaults to NULL, which the dialog compares
   * against by identity to tell whether that service is configured.
   */
  protected IWSDonnee fCodeServiceNavigWsp = IWSDonnee.NULL ;
  protected IWSDonnee fCodeServiceNavigAdmin = IWSDonnee.NULL ;
  protected IWSDonnee fCodeServiceViewObject = IWSDonnee.NULL ;
  protected IWSDonnee fCodeServiceSearch = IWSDonnee.NULL ;
  protected IWSDonnee fCodeServiceRepos = IWSDonnee.NULL;

  /**
   * Result page for each home action. The dialog falls back to its built-in page when one of these
   * resolves to an empty string.
   */
  public IWSDonnee fPageResultRoot = IWSDonnee.NULL ;
  public IWSDonnee fPageResultHomeWsp = IWSDonnee.NULL ;
  public IWSDonnee fPageResultHomeRepos = IWSDonnee.NULL ;
  public IWSDonnee fPageResultHomeAdmin = IWSDonnee.NULL ;

  protected transient IHRepository fRepos = null;

  private static final long serialVersionUID = -1L;

  @Override
  public final IWSDialog hNewDialog() {
    return new HSDialogHomeBdp(this);
  }

  /**
   * @param pCodeServiceRepos . Le code du service repository.
   */
  public final void xSetCodeServiceRepository(IWSDonnee pCodeServiceRepos) throws Exception{
    fCodeServiceRepos = pCodeServiceRepos;
  }
  
  /**
   * Resolves the repository only on the first call, with the dialog given then; afterwards the
   * cached value is returned. Failures while resolving or casting are rethrown with the service
   * code added to the message.
   */
  public final IHRepository hGetRepository(IHDialog pDialog) throws Exception{
    if(fRepos == null){
      String vCode = null;
      try{
        vCode = fCodeServiceRepos.hGetValue(pDialog, this, null);
        WServiceRepos vService = (WServiceRepos)hGetUnivers().hGetService(vCode);
        fRepos = vService.hGetRepository();
      } catch (Exception e){
        throw (Exception)HLogMgr.hAddMessage(e, "Le code de service '"+vCode+"' défini dans "+this+" n'est pas du type '"+WServiceRepos.class.getName()+"'.");
      }
      if(fRepos == null){
        throw HLogMgr.hNewException("Le service de code '"+vCode+"' défini dans "+this+" n'existe pas dans cet univers.");
      }
    }
    return fRepos;
  }

  public final IHDonnee hGetCodeServiceSearch() {
    return fCodeServiceSearch;
  }


  public final IHDonnee hGetCodeServiceViewObject() {
    return fCodeServiceViewObject;
  }

  public final IHDonnee hGetCodeServiceNavigWsp() {
    return fCodeServiceNavigWsp;
  }

  public final IHDonnee hGetCodeServiceNavigAdmin() {
    return fCodeServiceNavigAdmin;
  }

  public final IWSDonnee hGetPageResultHomeAdmin() {
    return fPageResultHomeAdmin;
  }

  public final IWSDonnee hGetPageResultHomeRepos() {
    return fPageResultHomeRepos;
  }

  public final IWSDonnee hGetPageResultHomeWsp() {
    return fPageResultHomeWsp;
  }

  public final IWSDonnee hGetPageResultRoot() {
    return fPageResultRoot;
  }



}
