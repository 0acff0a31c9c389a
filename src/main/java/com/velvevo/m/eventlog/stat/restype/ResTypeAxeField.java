package com.velvevo.m.eventlog.stat.restype;

import com.velvevo.m.eventlog.stat.IFieldMgr;
import com.velvevo.m.eventlog.stat.IFieldObject;
import com.velvevo.m.eventlog.stat.core.StatDef;

/**
 * Axe correspondant à un champ de type tagged ou persistent pour lequels on peut récupérer un label et une valeur textuelle.
 * Il peut être muni d'un managerObject pour gérer les translations de valeurs. Par défaut s'il n'y a pas de managerObject, on renvoit directement la valeur du champ
 */
public class ResTypeAxeField extends ResTypeAxeTime {
   
   /**
    * Unit name that setPrecision accepts here.
    */
   public static final String UNIT_LINEAR = "linear";
   
   protected String fCdField = null;

   public ResTypeAxeField(StatDef pStatDef, String pCode, String pCdField, IFieldMgr pFieldMgr) {
      super(pStatDef, pCode, pFieldMgr);
      fCdField = pCdField;
   }
   

   public String getCdField() {
      return fCdField;
   }

   /**
    * Null when there is no fieldMgr.
    */
   public IFieldObject getFieldObject(String pValue){
   	return (fFieldMgr != null) ? fFieldMgr.getFieldObject(pValue) : null;
   }
   
   /**
    * Renvoit le fieldTitle si un fieldMgr est là, le fCode sinon
    */
   public String getTitleField(){
   	return (fFieldMgr != null) ? fFieldMgr.getTitleField() : fCode;
   }
   
   /**
    * On utilise la méthode de translation du field mgr.
    * Par défaut, c'est lui qui redéfinit la méthode translateValue. S'il n'y a pas de field mgr, on défini ici la translation directe de la valeur (indifférent)
    */
   public String translateValue(String pValue){
   	// Without a fieldMgr the value is returned unchanged.
   	return (fFieldMgr != null) ? fFieldMgr.translateValue(pValue) : pValue;
   }
  
   /**
	 * On redéfinit le setPrecision pour gérer nos propres unités
	 */
   @Override
   public void setPrecision(String pUnit, String pPrecision){
   	// Replaces the parent version without calling it: only "linear" sets fUnit, so "subdiv", null
   	// or any other unit leaves fUnit as it was, possibly null.
   	if(pUnit != null && pUnit.equals(UNIT_LINEAR))
   		fUnit = new UnitLinear(pPrecision); 
   }

	
	
}
