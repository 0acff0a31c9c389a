package eu.velvevo.wsp.xpath;

import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.util.ResultRowCount;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.Iterator;

/**
 * searchCount(request, fromAgent?) : nombre de sources que sélectionne la requête, avec les mêmes
 * arguments que {@link Search}. Une requête de type "count" donne directement sa colonne "#count".
 */
public class SearchCount extends Search {

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Iterator<ISearchResultRow> vIt = xExecuteSearch(pCtx);
    int vCount = 0;
    while (vIt.hasNext()) {
      ISearchResultRow vRow = vIt.next();
      // A count row adds the value of its "#count" column, and any other row adds one. One count
      // row of 42 gives 42; three plain rows give 3.
      vCount += vRow instanceof ResultRowCount ? ((Number) vRow.getColumnValue(0)).intValue() : 1;
    }
    return new XNumber(vCount);
  }

  @Override
  protected String xGetFunctionName() {
    return "searchCount";
  }
}
