package eu.velvevo.commons.syntax.jsonexp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Expression désignant une valeur dans un arbre json lu par JsonParser (Map, List, valeurs) :
 * un chemin de clés séparées par des points, chacune suivie au besoin d'index de tableau entre crochets.
 * <pre>
 * new JsonExpParser("props.langs[0]").parseExp().evalOn(vJson)
 * </pre>
 */
public class JsonExpParser {

  protected String fExp;

  public JsonExpParser(String pExp) {
    fExp = pExp;
  }

  /**
   * @return l'expression compilée, ou null si l'expression est vide.
   */
  public JsonExp parseExp() throws Exception {
    // Surrounding spaces are ignored. Inside the expression, every character except '.' and '['
    // belongs to a key.
    String vExp = fExp.trim();
    if (vExp.length() == 0) {
      return null;
    }
    List<Object> vSteps = new ArrayList<Object>();
    StringBuilder vKey = new StringBuilder();
    int vLen = vExp.length();
    for (int i = 0; i < vLen; i++) {
      char vC = vExp.charAt(i);
      if (vC == '.' || vC == '[') {
        if (vKey.length() > 0) {
          vSteps.add(vKey.toString());
          vKey.setLength(0);
        } else if (vC == '.' && (i == 0 || vExp.charAt(i - 1) != ']')) {
          throw new Exception("Empty key at offset " + i + " in json expression: " + fExp);
        }
        if (vC == '[') {
          int vEnd = vExp.indexOf(']', i);
          if (vEnd < 0) {
            throw new Exception("Missing ']' in json expression: " + fExp);
          }
          try {
            // "props.langs[0]" gives the steps "props", "langs", 0. Spaces inside the brackets are
            // trimmed.
            vSteps.add(Integer.valueOf(vExp.substring(i + 1, vEnd).trim()));
          } catch (NumberFormatException e) {
            throw new Exception("Bad index at offset " + i + " in json expression: " + fExp);
          }
          // Jumps to ']', so the loop resumes just after it.
          i = vEnd;
        }
      } else {
        vKey.append(vC);
      }
    }
    if (vKey.length() > 0) {
      vSteps.add(vKey.toString());
    } else if (vExp.charAt(vLen - 1) == '.') {
      throw new Exception("Json expression ends with '.': " + fExp);
    }
    return new JsonExp(vSteps);
  }

  public static class JsonExp {
    /** Clés (String) et index (Integer) à suivre depuis la racine. */
    protected List<Object> fSteps;

    protected JsonExp(List<Object> pSteps) {
      fSteps = pSteps;
    }

    /**
     * @return la valeur désignée, ou null si le chemin ne mène à rien.
     */
    public Object evalOn(Object pJson) {
      Object vCurrent = pJson;
      for (Object vStep : fSteps) {
        if (vStep instanceof Integer) {
          int vIdx = (Integer) vStep;
          // A wrong type or an out-of-range index gives null, the same as a missing key or an
          // explicit json null.
          if (!(vCurrent instanceof List) || vIdx < 0 || vIdx >= ((List<?>) vCurrent).size()) {
            return null;
          }
          vCurrent = ((List<?>) vCurrent).get(vIdx);
        } else {
          if (!(vCurrent instanceof Map)) {
            return null;
          }
          vCurrent = ((Map<?, ?>) vCurrent).get(vStep);
        }
      }
      return vCurrent;
    }
  }
}
