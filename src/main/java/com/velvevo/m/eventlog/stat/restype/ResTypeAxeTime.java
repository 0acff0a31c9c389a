package com.velvevo.m.eventlog.stat.restype;

import com.velvevo.m.eventlog.stat.IFieldMgr;
import com.velvevo.m.eventlog.stat.core.IResType;
import com.velvevo.m.eventlog.stat.core.IResult;
import com.velvevo.m.eventlog.stat.core.Stat;
import com.velvevo.m.eventlog.stat.core.StatDef;
import com.velvevo.m.eventlog.stat.result.ResultAxe;

import java.util.ArrayList;
import java.util.List;

/**
 * Axe correspondant à une base de temps de type XX h (heure), XX j (jour), XX s (semaine) ... Il peut avoir un precision interne.
 * <br>
 * Par défaut, pas de precision, on en reste au temps
 */
public class ResTypeAxeTime extends ResTypeBase {
	public static final String UNIT_SUBDIV = "subdiv"; //On calcule la subdiv en fonction de la durée de la stat (utilisé pour le temps ou un field textuel, surtout pas des nombres.
	
   
   /**
    * Null until setPrecision is called.
    */
   protected UnitBase fUnit = null;

   protected IFieldMgr fFieldMgr = null;

   /**
    * Sous résultats pour cet axe de temps.
    * Il est possible qu'il y en ai plusieurs, par exemple un Min et Max, Sum et average ...
    */
   protected List fSubResults = new ArrayList();

   public ResTypeAxeTime(StatDef pStatDef, String pCode, IFieldMgr pFieldMgr) {
      super(pStatDef, pCode);
      fFieldMgr = pFieldMgr;
   }

   @Override
   public IResult createResult(Stat pStat, IResult pParent) {
      return new ResultAxe(this, pStat, pParent);
   }
   
   /**
    * Sub result types are kept in the order they are added.
    */
   @Override
   public void addSubResType(IResType pResType){
   	fSubResults.add(pResType);
   }
   
   /**
    * Returns the internal list itself, so changes to it change this axis.
    */
   @Override
   public List getSubResTypes(){
   	return  fSubResults;
   }
   
	/**
	 * "subdiv" always replaces the unit; any other unit keeps an existing one, and if there is
	 * none a UnitTimeSubdiv without precision is installed, so fUnit is never null afterwards.
	 */
	public void setPrecision(String pUnit, String pPrecision){
		if(pUnit != null && pUnit.equals(UNIT_SUBDIV))
			fUnit = new UnitTimeSubdiv(pPrecision); 
		if(fUnit == null)
			fUnit = new UnitTimeSubdiv(null); //Dans tous les cas
	}
	
	public UnitBase getUnit(){
		return fUnit;
	}

	public IFieldMgr getFieldMgr() {
   	return fFieldMgr;
   }
}
