/*
 * Locates the stored result file of a statistic for one view. The builder supplies the statistic
 * definition and the root directory, and the period manager maps a time to a period. The view
 * definition, base definition and base values then complete the relative path handed to ViewXsl.
 */
package com.velvevo.m.eventlog.stat.viewer;

import com.velvevo.m.eventlog.stat.PeriodType;
import com.velvevo.m.eventlog.stat.StatBuilder;
import com.velvevo.m.eventlog.stat.core.BaseDef;
import com.velvevo.m.eventlog.stat.core.Period;
import com.velvevo.m.eventlog.stat.core.PeriodMgr;
import com.velvevo.m.eventlog.stat.core.StatDef;
import com.velvevo.m.eventlog.stat.core.StatMgr;
import com.velvevo.m.eventlog.stat.viewer.core.ViewDefXsl;
import com.velvevo.m.eventlog.stat.viewer.core.ViewXsl;

import java.io.File;
import java.util.List;

public class StatViewer {

  protected StatBuilder fStatBuilder = null;
  protected PeriodMgr fPeriodMgr = new PeriodMgr();

  public StatViewer(StatBuilder pStatBuilder) {
    fStatBuilder = pStatBuilder;
  }

  public StatBuilder getStatBuilder() {
    return fStatBuilder;
  }

  /**
   * Returns null when the stat definition is unknown, the view code is not declared by it, or the
   * requested bases resolve to no base definition.
   */
  public IView getView(String pCdView, String pCdStatDef, PeriodType pPeriodType, long pTime, String[] pCdBases, String[] pBaseValues) {
    ViewXsl vView = null;
    final StatDef vStatDef = fStatBuilder.xGetStatDef(pCdStatDef);
    if (vStatDef != null) {
      Period vPeriod = null;
      if (pPeriodType != null) {
        vPeriod = fPeriodMgr.getPeriod(pPeriodType, pTime, false);
      }
      else {
        // Without a period type, the first one declared by the definition is used.
        vPeriod = fPeriodMgr.getPeriod((PeriodType) vStatDef.getPeriodTypes().get(0), pTime, false);
      }

      ViewDefXsl vViewDef = null;
      final List vListViewDef = vStatDef.getViewDefs();
      for (int i = 0; i < vListViewDef.size(); i++) {
        vViewDef = (ViewDefXsl) vListViewDef.get(i);
        if (vViewDef.getViewCode().equals(pCdView)) {
          break;
        }
        // The reset after each mismatch leaves vViewDef null when no code matches.
        vViewDef = null;
      }

      if (vViewDef == null) {
        return vView;
      }
      final BaseDef vBaseDef = vStatDef.getBaseDefFinal(pCdBases);
      // A null base definition is accepted only when no bases were requested.
      if (pCdBases != null && vBaseDef == null) {
        return vView;
      }
      final String vUriStat = StatMgr.buildUriStat(vStatDef, vPeriod, vBaseDef, pBaseValues);
      // The path is relative to the builder's root stats directory, and the file is not checked
      // here.
      vView = new ViewXsl(vViewDef, new File(fStatBuilder.xGetRootStats(), vUriStat));
    }
    return vView;
  }

}
