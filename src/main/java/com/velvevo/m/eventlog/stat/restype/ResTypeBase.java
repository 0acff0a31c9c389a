package com.velvevo.m.eventlog.stat.restype;

import com.velvevo.m.eventlog.stat.core.IResType;
import com.velvevo.m.eventlog.stat.core.StatDef;

import java.util.List;

/**
 * Base pour toutes les résultats. Ils ont seulement leur stat correspondante pour le moment.
 * 
 */
public abstract class ResTypeBase implements IResType {

   protected StatDef fStatDef = null;

   protected String fCode = null;

   public ResTypeBase(StatDef pStatDef, String pCode) {
      fStatDef = pStatDef;
      fCode = pCode;
   }

   public StatDef getStatDef() {
      return fStatDef;
   }

   public String getCode() {
      return fCode;
   }
   
   /**
    * Ignored on purpose; only subclasses that override this can hold sub result types.
    */
   public void addSubResType(IResType pResType){
   	//Base, on ne peut pas acceuillir de sous-resType
   }
   
   /**
    * Null rather than an empty list, so callers must test for null.
    */
   public List getSubResTypes(){
   	return null;
   }

}
