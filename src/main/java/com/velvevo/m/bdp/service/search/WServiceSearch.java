/*
 * Keeps a search service's expression definitions and the code of the repository service it
 * searches in. The loader builds the definitions through xAddExpDef, one per type. hGetExpByType
 * later creates a new expression object from the class stored for a type. The repository is
 * resolved from the configured code on first request and then cached.
 */
package com.velvevo.m.bdp.service.search;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.ora.search.IWSearchExp;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

public class WServiceSearch extends WService implements IHSearchExpLib {

  public static final String BASE_URL_IHM = "ihm";
  public static final String BASE_URL_SERVICE = "service";

  private static final long serialVersionUID = -1L;

  protected IServiceData fCodeServiceRepos;


  /**
   * WExpDef entries with distinct types, in order of first appearance in the description.
   */
  protected List fListExp;
  /**
   * Le repository du service repos correspondant.
   */
  protected transient IHRepository fRepos;

  public WServiceSearch() {
    fCodeServiceRepos = IServiceData.NULL;
    fListExp = new ArrayList();
    fRepos = null;
  }

  public final List hGetListExpressions() {
    return fListExp;
  }

  @Override
  public final IWSDialog hNewDialog() {
    return new HSDialogSearch(this);
  }

  public final void xSetCodeServiceRepository(IServiceData pCode) throws Exception {
    fCodeServiceRepos = pCode;
  }

  /**
   * The code is evaluated against the given dialog only on the first call. Later calls return the
   * cached repository whatever dialog they pass. Because fRepos is transient, the cache is empty
   * again after deserialisation.
   */
  public final IHRepository hGetRepository(IHDialog pDialog) throws Exception {
    if (fRepos == null) {
      String lCode = null;
      try {
        lCode = fCodeServiceRepos.hGetValue(pDialog, this, null);
        fRepos = ((WServiceRepos)hGetUnivers().hGetService(lCode)).hGetRepository();
      } catch (Exception lE) {
        // Any failure while evaluating the code, looking up the service or casting it is rethrown
        // with a message naming the code.
        throw (Exception)HLogMgr.hAddMessage(lE, "Le code de service '" + lCode + "' défini dans " + this + " n'est pas du type '" + WServiceRepos.class.getName() + "'.");
      }
      if (fRepos == null) throw HLogMgr.hNewException("Le service de code '" + lCode + "' défini dans " + this + " n'existe pas dans cet univers.");
    }
    return fRepos;
  }

  protected final WExpDef xAddExpDef(String pType) {
    for (int i = 0; i < fListExp.size(); i++) {
      WExpDef lExp = (WExpDef)fListExp.get(i);
      // Linear search by type. For example, adding "A", "B", then "A" again returns the first
      // entry, and the list keeps two items.
      if (lExp.fType.equals(pType)) return lExp;
    }
    WExpDef lExp = new WExpDef(pType);
    fListExp.add(lExp);
    return lExp;
  }

  @Override
  public final Object hGetExpByType(String pType, IHRepository pRepos) {
    IWSearchExp lExp = null;
    Class lClass = null;
    for (int i = 0; i < fListExp.size(); i++) {
      WExpDef lExpDef = (WExpDef)fListExp.get(i);
      if (lExpDef.fType.equals(pType)) {
        lClass = lExpDef.fClass;
      }
    }
    // An unknown type, or a type whose execution class was never set, leads to a null result.
    if (lClass != null) {
      try {
        // Each call creates a fresh instance through the no-argument constructor. A failure is
        // logged and null is returned.
        lExp = (IWSearchExp)lClass.newInstance();
      } catch (Exception lE) {
        HLogMgr.hPublishException(
            lE,
            "Echec à la création d'une expression dans le module de recherche. La classe '" + lClass.getName() + "' ne peut être insatnciée ou n'est pas du bon type ('"
                + IWSearchExp.class.getName() + "')");
      }
      if (lExp != null) lExp.wSetType(pType);
    }
    return lExp;
  }

}
