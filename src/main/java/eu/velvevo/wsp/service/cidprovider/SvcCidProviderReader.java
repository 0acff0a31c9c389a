/*
 * Turns the CDM or JSON "filter" request parameter of a GetManifests call into a predicate over
 * CidHost entries and stores it on the dialog. Each key of a filter map compiles into one
 * predicate through the entry overload, and the map overload joins them with AND. An "or" key
 * holds a list of filter maps, each compiled by the map overload again, so filters can nest. Keys
 * the entry overload does not recognise are logged and left out instead of failing the request.
 */
package eu.velvevo.wsp.service.cidprovider;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils.PredicateAnd;
import eu.velvevo.commons.util.collections.PredicateUtils.PredicateOr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.CidHost;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.ECidHostUse;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class SvcCidProviderReader extends ReaderParamsBase {
  public static final SvcCidProviderReader SINGLETON = new SvcCidProviderReader();

  public static final String PARAM_filter = "filter";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcCidProviderDialog vDialog = (SvcCidProviderDialog) pDialog;
    // Other actions ignore the filter parameter, and a request without it leaves the dialog with
    // no filter set.
    if (vDialog.getCdAction().equals("GetManifests")) {
      String vFilter = pRequest.getParameter(PARAM_filter);
      if (vFilter != null) {
        Map<String, Object> vF = (Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(vFilter);
        vDialog.setParamFilter(compileFilter(vF, vDialog));
      }
    }
  }

  protected IPredicate<CidHost> compileFilter(Map<String, Object> pFilter, SvcCidProviderDialog pDialog) {
    PredicateAnd<CidHost> vResult = new PredicateAnd<CidHost>();

    for (Entry<String, Object> vEntry : pFilter.entrySet()) {
      IPredicate<CidHost> vPredicate = compileFilter(vEntry, pDialog);
      if (vPredicate != null) {
        vResult.add(vPredicate);
      } else {
        LogMgr.publishException("Cid manifest filter unknown : " + vEntry.getKey() + "=" + vEntry.getValue());
      }
    }
    // For {"use": ..., "is": ...} the result is an AND of two predicates; a map with one
    // recognised key yields that key's predicate alone, with no wrapper.
    return vResult.size() == 1 ? vResult.get(0) : vResult;
  }

  protected IPredicate<CidHost> compileFilter(Entry<String, Object> pEntry, SvcCidProviderDialog pDialog) {
    if (pEntry.getKey().equals("use")) {
      // Enum valueOf throws IllegalArgumentException for a name that is not an ECidHostUse
      // constant, and that aborts dialog initialisation.
      final ECidHostUse vUse = ECidHostUse.valueOf((String) pEntry.getValue());
      return new IPredicate<CidHost>() {
        @Override
        public boolean match(@NotNull CidHost pHost) {
          // A host marked both matches whichever use was asked for.
          return pHost.getUse() == ECidHostUse.both || pHost.getUse() == vUse;
        }
      };
    } else if (pEntry.getKey().equals("url")) {
      // The URL is migrated once, when the filter is compiled, so each match is a plain string
      // comparison with the host's manifest URL.
      final String vUrl = pDialog.getService().getSvcRemoteContent().migrateUrl((String) pEntry.getValue());
      return new IPredicate<CidHost>() {
        @Override
        public boolean match(@NotNull CidHost pHost) {
          return pHost.getManifestUrl().equals(vUrl);
        }
      };

    } else if (pEntry.getKey().equals("is")) {
      final String vIs = (String) pEntry.getValue();
      return new IPredicate<CidHost>() {
        @Override
        public boolean match(@NotNull CidHost pHost) {
          return pHost.getIs().equals(vIs);
        }
      };
    } else if (pEntry.getKey().equals("forResUrl")) {
      // The value goes through unaliasUrl first and migrateUrl second, once at compile time; the
      // host decides whether it matches.
      final String vResUrl = pDialog.getService().getSvcRemoteContent().migrateUrl(pDialog.getService().getSvcRemoteContent()
          .unaliasUrl((String) pEntry.getValue()));
      return new IPredicate<CidHost>() {
        @Override
        public boolean match(@NotNull CidHost pHost) {
          return pHost.matchesForResUrl(vResUrl);
        }
      };

    } else if (pEntry.getKey().equals("or")) {
      PredicateOr<CidHost> vResult = new PredicateOr<CidHost>();
      // Example: {"or": [{"use": ...}, {"is": ...}]} matches hosts that pass either sub-filter,
      // and each sub-filter map is itself an AND of its own keys.
      List<Map<String, Object>> vSubFilters = (List<Map<String, Object>>) pEntry.getValue();
      for (Map<String, Object> vSubFilter : vSubFilters) {
        vResult.add(compileFilter(vSubFilter, pDialog));
      }
      return vResult.size() == 1 ? vResult.get(0) : vResult;
    } else {
      // Null makes the map overload log the key and skip it, so an unrecognised key never narrows
      // the result.
      return null;
    }
  }

}
