/*
 * Keeps a static registry of managers, a default one stored under a null code and others by code.
 * Each manager holds its transformers in registration order. Callers register managers with
 * hSetTransformerMgr and transformers with hSetTransformer, then ask hGetTransformer for the one
 * whose code equals the parameters' transform type.
 */
package com.velvevo.s.co.transform;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Le mgr à utiliser pour obtenir une transformation et la mettre à jour. une
 * petite excroissance quoi...
 * 
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class HTransformerMgr implements IHTransformMgr {

   // Static, so every instance and caller sees the same registry.
   protected static HashMap     sPoolMgr        = new HashMap();        // map
                                                                           // de
                                                                           // mgr
                                                                           // par
                                                                           // codemanager
   protected static IHTransformMgr fDefaultMgr    = null;
   protected ArrayList          fListTransformer= new ArrayList();      // IHTransformer

   // A null code gives the default manager; an unknown code gives null.
   public final static IHTransformMgr hGetTransformerMgr(String aCodeManager) {
      if (aCodeManager == null)
         return fDefaultMgr;
      else
         return (IHTransformMgr) sPoolMgr.get(aCodeManager);
   }

   public final static void hSetTransformerMgr(String aCodeManager, IHTransformMgr aTransformMgr) {
      if (aCodeManager == null)
         fDefaultMgr = aTransformMgr;
      else
         sPoolMgr.put(aCodeManager, aTransformMgr);
   }

   public void hSetTransformer(IHTransformer aTransformer) throws Exception {
      fListTransformer.add(aTransformer);
   }

   // Linear scan in registration order, so if two transformers share a code the first one
   // registered wins. Returns null when nothing matches, and a transformer whose code is null
   // makes equals throw.
   public IHTransformer hGetTransformer(HTransformParams aParams) throws Exception {
      String transformType = aParams.hGetTransformType();
      IHTransformer res = null;
      int size = fListTransformer.size();
      for (int i = 0; i < size; i++) {
         IHTransformer t = (IHTransformer) fListTransformer.get(i);
         if (t.hGetCode().equals(transformType)) {
            res = t;
            break;
         }
      }
      return res;
   }
}
