package com.velvevo.s.co.transform.img;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImgUtil {

  private ImgUtil(){
    super();
  }
  
  /**
   * Convenience wrapper: computes the full size with getSize and keeps only the width.
   */
  public static float getWidth(float pWidth, float pHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    return getSize(pWidth, pHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getWidth();
  }
  
  public static float getHeight(float pWidth, float pHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    return getSize(pWidth, pHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getHeight();
  }
  
  /**
   * Scale first, then the min bounds, then the max bounds. Each step keeps the aspect ratio, and a
   * later step overrides an earlier one, so max bounds win over min bounds. Example: 200x100 with
   * minWidth 400 gives 400x200.
   */
  public static Size getSize(float pWidth, float pHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    float fWidth = pWidth;
    float fHeight = pHeight;
    // A scale of zero or less is ignored.
    if (pScale != 1.0f && pScale > 0.0f) {
      fHeight = fHeight * pScale;
      fWidth = fWidth * pScale;
    }
    if (fWidth < pMinWidth) {
      fHeight = (fHeight / fWidth) * pMinWidth;
      fWidth = pMinWidth;
    }
    if (fHeight < pMinHeight) {
      fWidth = (fWidth / fHeight) * pMinHeight;
      fHeight = pMinHeight;
    }
    // A max bound of zero or less means no limit.
    if ((pMaxWidth > 0.0f) && (fWidth > pMaxWidth)) {
      fHeight = (fHeight / fWidth) * pMaxWidth;
      fWidth = pMaxWidth;
    }
    if ((pMaxHeight > 0.0f) && (fHeight > pMaxHeight)) {
      fWidth = (fWidth / fHeight) * pMaxHeight;
      fHeight = pMaxHeight;
    }
    return new Size(fWidth, fHeight);
  }

  /**
   * Vrai si l'image, tournée de 90°, s'affiche plus grande dans les mêmes bornes que sans
   * rotation (getSize appliqué aux deux sens).
   */
  public static boolean isRotatePrefered(int pWidth, int pHeight, float pScale, int pMinWidth, int pMinHeight, int pMaxWidth, int pMaxHeight) {
    if (pWidth <= 0 || pHeight <= 0) return false;
    Size vStraight = getSize(pWidth, pHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight);
    Size vRotated = getSize(pHeight, pWidth, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight);
    return vRotated.getWidth() * vRotated.getHeight() > vStraight.getWidth() * vStraight.getHeight();
  }

  /**
   * Mutable holder for the result of getSize.
   */
  public static class Size {

    public float fWidth = 0.0f;

    public float fHeight = 0.0f;

    public Size(float pWidth, float pHeight) {
      fWidth = pWidth;
      fHeight = pHeight;
    }

    public float getHeight() {
      return this.fHeight;
    }

    public void setHeight(float pHeight) {
      this.fHeight = pHeight;
    }

    public float getWidth() {
      return this.fWidth;
    }

    public void setWidth(float pWidth) {
      this.fWidth = pWidth;
    }

  }


  // -------------------------------------------
  // Règles de taille et de sortie
  // -------------------------------------------
  /**
   * Taille d'une image selon des règles de la forme
   * <code>Dim(minDpi'72' maxDpi'300' Sc(ratio'0.5') Bounds(unit'cm' minW'..' minH'..' maxW'..' maxH'..' Rotate()))</code> :
   * la résolution est bornée par minDpi/maxDpi, l'échelle vient de Sc, les bornes de Bounds sont exprimées dans
   * son unité (px par défaut, cm, mm ou in selon la résolution) et Rotate() autorise une rotation de 90° quand elle
   * donne une image plus grande (sauf si la source l'interdit). Sans règle, la taille de la source.
   */
  public static RulesSize getSizeFromRules(IImgSrc pSrc, String pRules) throws Exception {
    return getSizeFromRules(pSrc.getWidth(), pSrc.getHeight(), pSrc.getWidthDpi(), pSrc.isRotateForbidden(false), pRules);
  }

  /** Comme {@link #getSizeFromRules(IImgSrc, String)}, pour une taille en pixels à une résolution (-1 : 96). */
  public static RulesSize getSizeFromRules(float pWidth, float pHeight, int pDpi, boolean pRotateForbidden, String pRules) throws Exception {
    Rule vDim = pRules != null && pRules.trim().length() > 0 ? Rule.parse(pRules) : new Rule("Dim");
    int vDpi = pDpi > 0 ? pDpi : 96;
    vDpi = Math.max(vDpi, (int) vDim.getNum("minDpi", vDpi));
    vDpi = Math.min(vDpi, (int) vDim.getNum("maxDpi", vDpi));
    // Les pixels de la source sont ramenés à la résolution retenue.
    float vRes = (float) vDpi / (pDpi > 0 ? pDpi : 96);
    Rule vSc = vDim.getChild("Sc");
    float vScale = vSc != null ? vSc.getNum("ratio", 1f) : 1f;
    Rule vBounds = vDim.getChild("Bounds");
    RulesSize vSize = new RulesSize(pWidth * vRes, pHeight * vRes);
    vSize.fDpi = vDpi;
    if (vBounds == null) {
      vSize.fWidth *= vScale;
      vSize.fHeight *= vScale;
      return vSize;
    }
    vSize.fUnit = vBounds.getAtt("unit", "px");
    float vPx = vSize.getPxPerUnit();
    float vMinW = vBounds.getNum("minW", 0) * vPx, vMinH = vBounds.getNum("minH", 0) * vPx;
    float vMaxW = vBounds.getNum("maxW", 0) * vPx, vMaxH = vBounds.getNum("maxH", 0) * vPx;
    if (vBounds.getChild("Rotate") != null && !pRotateForbidden
        && isRotatePrefered(Math.round(vSize.fWidth), Math.round(vSize.fHeight), vScale, (int) vMinW, (int) vMinH, (int) vMaxW, (int) vMaxH)) {
      vSize.fRotated = true;
      Size vRotated = getSize(vSize.fHeight, vSize.fWidth, vScale, vMinW, vMinH, vMaxW, vMaxH);
      vSize.fWidth = vRotated.fWidth;
      vSize.fHeight = vRotated.fHeight;
    } else {
      Size vStraight = getSize(vSize.fWidth, vSize.fHeight, vScale, vMinW, vMinH, vMaxW, vMaxH);
      vSize.fWidth = vStraight.fWidth;
      vSize.fHeight = vStraight.fHeight;
    }
    return vSize;
  }

  /**
   * Ecrit la taille selon la règle de sortie <code>Str(pattern'...')</code> : dans le motif, $w/!w et $h/!h sont la
   * largeur et la hauteur dans l'unité des règles de taille, !dpi la résolution, !rot(o,n) o si l'image a
   * été tournée, n sinon. Sans règle : "$w,$h". Le résultat est un File, un OutputStream (UTF-8) ou un
   * Appendable.
   */
  public static void getPropsFromRules(IImgSrc pSrc, RulesSize pSize, String pOutRules, Object pRes) throws Exception {
    String vPattern = "$w,$h";
    if (pOutRules != null && pOutRules.trim().length() > 0) {
      Rule vStr = Rule.parse(pOutRules);
      if (!vStr.fName.equals("Str")) throw new Exception("Règle de sortie inconnue : " + pOutRules);
      vPattern = vStr.getAtt("pattern", vPattern);
    }
    float vPx = pSize.getPxPerUnit();
    StringBuilder vOut = new StringBuilder();
    for (int i = 0; i < vPattern.length(); i++) {
      char vChar = vPattern.charAt(i);
      String vRest = vPattern.substring(i + 1);
      if (vChar != '$' && vChar != '!') {
        vOut.append(vChar);
      } else if (vRest.startsWith("dpi")) {
        vOut.append(pSize.fDpi);
        i += 3;
      } else if (vRest.startsWith("rot(") && vRest.indexOf(')') > 0) {
        String[] vYesNo = vRest.substring(4, vRest.indexOf(')')).split(",", 2);
        vOut.append(pSize.fRotated ? vYesNo[0] : vYesNo.length > 1 ? vYesNo[1] : "");
        i += vRest.indexOf(')') + 1;
      } else if (vRest.startsWith("w") || vRest.startsWith("h")) {
        float vValue = (vRest.charAt(0) == 'w' ? pSize.fWidth : pSize.fHeight) / vPx;
        vOut.append(pSize.fUnit.equals("px") ? Integer.toString(Math.round(vValue)) : Float.toString(Math.round(vValue * 100) / 100f));
        i++;
      } else {
        vOut.append(vChar);
      }
    }
    if (pRes instanceof Appendable) {
      ((Appendable) pRes).append(vOut);
    } else {
      byte[] vBytes = vOut.toString().getBytes(StandardCharsets.UTF_8);
      if (pRes instanceof File) {
        try (OutputStream vStream = new FileOutputStream((File) pRes)) {
          vStream.write(vBytes);
        }
      } else {
        ((OutputStream) pRes).write(vBytes);
      }
    }
  }

  /** Taille calculée par les règles : en pixels, avec sa résolution, l'unité des bornes et la rotation. */
  public static class RulesSize extends Size {
    public int fDpi = 96;
    public String fUnit = "px";
    public boolean fRotated = false;

    public RulesSize(float pWidth, float pHeight) {
      super(pWidth, pHeight);
    }

    /** Nombre de pixels par unité des bornes. */
    public float getPxPerUnit() {
      if (fUnit.equals("cm")) return fDpi / 2.54f;
      if (fUnit.equals("mm")) return fDpi / 25.4f;
      if (fUnit.equals("in")) return fDpi;
      return 1f;
    }
  }

  /** Un terme des règles : Nom(clé'valeur' ... Enfant(...) ...). */
  protected static class Rule {
    protected String fName;
    protected Map<String, String> fAtts = new HashMap<String, String>();
    protected List<Rule> fChildren = new ArrayList<Rule>();

    protected Rule(String pName) {
      fName = pName;
    }

    protected static Rule parse(String pRules) throws Exception {
      int[] vPos = {0};
      Rule vRule = parse(pRules, vPos);
      if (xSkip(pRules, vPos) < pRules.length()) throw new Exception("Fin de règle attendue à la position " + vPos[0] + " : " + pRules);
      return vRule;
    }

    protected static Rule parse(String pRules, int[] pPos) throws Exception {
      int vStart = xSkip(pRules, pPos);
      while (pPos[0] < pRules.length() && Character.isLetterOrDigit(pRules.charAt(pPos[0]))) pPos[0]++;
      if (vStart == pPos[0] || pPos[0] >= pRules.length() || pRules.charAt(pPos[0]) != '(') throw new Exception("Règle mal formée à la position " + vStart + " : " + pRules);
      Rule vRule = new Rule(pRules.substring(vStart, pPos[0]++));
      while (xSkip(pRules, pPos) < pRules.length() && pRules.charAt(pPos[0]) != ')') {
        int vName = pPos[0];
        while (pPos[0] < pRules.length() && Character.isLetterOrDigit(pRules.charAt(pPos[0]))) pPos[0]++;
        if (pPos[0] < pRules.length() && pRules.charAt(pPos[0]) == '\'') {
          int vEnd = pRules.indexOf('\'', pPos[0] + 1);
          if (vEnd < 0) throw new Exception("Valeur non terminée à la position " + pPos[0] + " : " + pRules);
          vRule.fAtts.put(pRules.substring(vName, pPos[0]), pRules.substring(pPos[0] + 1, vEnd));
          pPos[0] = vEnd + 1;
        } else {
          pPos[0] = vName;
          vRule.fChildren.add(parse(pRules, pPos));
        }
      }
      if (pPos[0] >= pRules.length()) throw new Exception("Parenthèse fermante attendue : " + pRules);
      pPos[0]++;
      return vRule;
    }

    protected static int xSkip(String pRules, int[] pPos) {
      while (pPos[0] < pRules.length() && Character.isWhitespace(pRules.charAt(pPos[0]))) pPos[0]++;
      return pPos[0];
    }

    protected String getAtt(String pName, String pDefault) {
      String vValue = fAtts.get(pName);
      return vValue != null ? vValue : pDefault;
    }

    protected float getNum(String pName, float pDefault) {
      String vValue = fAtts.get(pName);
      return vValue != null ? Float.parseFloat(vValue) : pDefault;
    }

    protected Rule getChild(String pName) {
      for (Rule vChild : fChildren) if (vChild.fName.equals(pName)) return vChild;
      return null;
    }
  }

}
