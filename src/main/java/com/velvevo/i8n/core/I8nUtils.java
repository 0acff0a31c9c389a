package com.velvevo.i8n.core;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.II8nMethod;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Utilitaires des localiseurs : formatage des textes selon le type de la commande, trace des
 * méthodes empilées.
 */
public class I8nUtils {

  /**
   * Formate le texte selon le paramètre type de la commande (MessageFormat ou Formatter, avec les
   * variables var0..var9) ; sans type, ou avec un autre type, le texte est rendu tel quel.
   */
  public static CharSequence formatString(II8nCommand pCommand, CharSequence pStringToFormat, Locale pLocale) {
    Object vType = pCommand.getParam(II8nCommand.PARAM_TYPE);
    // The constant is compared first, so a null or unknown type leaves the text as it is.
    if (II8nCommand.TYPE_MESSAGEFORMAT.equals(vType)) {
      return new MessageFormat(pStringToFormat.toString(), pLocale).format(getDynamicVars(pCommand));
    } else if (II8nCommand.TYPE_FORMATTER.equals(vType)) {
      StringBuilder vBuf = new StringBuilder();
      // Closing the Formatter does not close the StringBuilder, which is not Closeable.
      try (Formatter vFormatter = new Formatter(vBuf)) {
        vFormatter.format(pLocale, pStringToFormat.toString(), getDynamicVars(pCommand));
      }
      // The builder itself is returned, not a String.
      return vBuf;
    }
    return pStringToFormat;
  }

  /**
   * Les variables var0..var9 de la commande, dans l'ordre ; la liste s'arrête à la première
   * absente après var0 (var0 est toujours présente, même nulle).
   */
  public static Object[] getDynamicVars(II8nCommand pCommand) {
    List<Object> vVars = new ArrayList<Object>(10);
    // var0 is always added, even when null, so a format always gets at least one argument.
    vVars.add(pCommand.getParam("var0"));
    for (int i = 1; i < 10; i++) {
      Object vVar = pCommand.getParam("var" + i);
      // The list stops at the first gap: with var0, var1 and var3 set, the result is {var0, var1}
      // and var3 is ignored.
      if (vVar == null) break;
      vVars.add(vVar);
    }
    return vVars.toArray();
  }

  /**
   * Sérialise la pile des méthodes sous la forme command.commandmethod.cmdmeth...
   * @param pBuf buffer utilisé et retourné ; instancié s'il est null.
   */
  public static StringBuilder serializeStackMethod(List<II8nMethod> pStackMethods, StringBuilder pBuf) {
    // The codes are appended after any content already in pBuf.
    if (pBuf == null) pBuf = new StringBuilder();
    for (int i = 0, l = pStackMethods.size(); i < l; i++) {
      // For codes "a" and "b" this gives "a.b". An empty stack leaves pBuf unchanged.
      if (i > 0) pBuf.append('.');
      pBuf.append(pStackMethods.get(i).getCode());
    }
    return pBuf;
  }
}
