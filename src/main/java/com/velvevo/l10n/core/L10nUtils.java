package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.text.MessageFormat;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Boite à outils contenant quelques fonctions utiles
 * 
 */
public class L10nUtils {

  public static final String CHARSET_UTF8 = "UTF-8";
  public static final String CHARSET_ISO88591 = "ISO-8859-1";
  
  /**
   * retour utf8 d'un caractère de valeur de 00 à 0F (en hexadécimal)
   */
  public static final char[] HEXA_DIGIT = new char[] {
      '0', '1', '2', '3',
      '4', '5', '6', '7',
      '8', '9', 'A', 'B',
      'C', 'D', 'E', 'F'
      };

  /** Stocke un flux.
   * Les pMemoryBufferSzie premiers octets sont stockés en mémoire, la suite dans un fichier local temporaire.
   */
  public static class TmpBuffer extends OutputStream{
    
    /**
     * Premiers octets du flux, conservés en mémoire.
     */
    protected byte[] fFirstBuf;

    protected int fLenFirstBuf = 0;
    protected int fTmpFileSize = 0;
    protected File fTmpFile;
    protected OutputStream fTmpOutput;
    protected boolean fTmpFileUsed = false;
    protected CRC32 fCrc = null;

    /** Contructeur coupure à 8192 octets 
     */
    public TmpBuffer() {
      this(8192);
    }

    public TmpBuffer(int pMemoryBufferSzie) {
      // Sizes below 512 are raised to 512, so the memory part always holds at least 512 bytes.
      if (pMemoryBufferSzie < 512) {
        pMemoryBufferSzie = 512;
      }
      fFirstBuf = new byte[pMemoryBufferSzie];
    }
    public TmpBuffer(int pMemoryBufferSzie, boolean pComputeCrc) {
      this(pMemoryBufferSzie);
      computeCrc(pComputeCrc);
    }
    
    public TmpBuffer(int pMemoryBufferSzie, File pTmpFile) {
      this(pMemoryBufferSzie);
      fTmpFile = pTmpFile;
    }

    public int getSize(){
      return fLenFirstBuf + fTmpFileSize;
    }

    public InputStream getInputStream() throws IOException{
      // Closing first flushes the buffered temp file output, so the returned stream sees every
      // byte written.
      close();
      InputStream vInputS = new ByteArrayInputStream(fFirstBuf, 0, fLenFirstBuf);
      if (fTmpFileUsed) {
        vInputS = new SequenceInputStream(vInputS, new BufferedInputStream(new FileInputStream(fTmpFile)));
      }
      return vInputS;
    }

    public void computeCrc(boolean pCompute){
      if(pCompute) {
        fCrc = new CRC32();
      } else {
        fCrc = null;
      }
    }

    /**
     * Requires computeCrc(true) beforehand; otherwise fCrc is null.
     */
    public long getCrcValue(){
      return fCrc.getValue();
    }

    public void writeIn(OutputStream pOut) throws IOException {
      pOut.write(fFirstBuf, 0, fLenFirstBuf);
      if (fTmpFileUsed) {
        if (fTmpOutput != null) {
          // Closing flushes the buffered file output before the file is read back.
          fTmpOutput.close();
        }
        FileInputStream vIn = new FileInputStream(fTmpFile);
        try {
          byte[] vTmp = new byte[4096];
          int vOffset = 0;
          // read returns -1 at end of file, which ends the loop; empty reads write nothing.
          while (vOffset >= 0) {
            vOffset = vIn.read(vTmp);
            if (vOffset > 0) {
              pOut.write(vTmp, 0, vOffset);
            }
          }
        } finally {
          vIn.close();
        }
      }
    }

    @Override
    public void write(int pB) throws IOException{
      if(fCrc != null) {
        fCrc.update(pB);
      }
      if (fLenFirstBuf < fFirstBuf.length) {
        fFirstBuf[fLenFirstBuf++] = (byte) pB;
      } else { // Écriture dans un fichier
        if (fTmpOutput == null) { // Création du fichier et de son flux de sortie
          xCreateTmpOutput();
        }
        fTmpFileSize++;
        fTmpOutput.write(pB);
      }
    }

    /** @see java.io.OutputStream#write(byte[], int, int) */
    @Override
    public void write(byte[] pB, int pOff, int pLen) throws IOException{
      int vLen;
      if (fCrc != null) {
        // The CRC is updated on the whole range before it is split between memory and file.
        fCrc.update(pB, pOff, pLen);
      }
      if (fLenFirstBuf < fFirstBuf.length) {
        // Whatever fits goes to memory and the rest goes to the file. Example: a 512-byte buffer
        // holding 500 bytes, written 20 more, stores 12 in memory and 8 in the file.
        vLen = Math.min(pLen, fFirstBuf.length - fLenFirstBuf);
        System.arraycopy(pB, pOff, fFirstBuf, fLenFirstBuf, vLen);
        fLenFirstBuf += vLen;
        if(pLen == vLen){
          return;
        } 
        pLen -= vLen;
        pOff += vLen;
      }
      if (fTmpOutput == null) { // Création du fichier et de son flux de sortie
        xCreateTmpOutput();
      }
      fTmpFileSize += pLen;
      fTmpOutput.write(pB, pOff, pLen);
    }
    
    @Override
    public void close() throws IOException {
      if(fTmpOutput != null){
        fTmpOutput.close();
        fTmpOutput = null;
      }
    }

    public void reset() throws IOException{
      close();
      fLenFirstBuf = 0;
      fTmpFileSize = 0;
      fTmpFileUsed = false;
      // The temp file is deleted even when it was given to the constructor, and then forgotten, so
      // the next spill creates a new temporary file.
      if (fTmpFile != null) {
        fTmpFile.delete();
        fTmpFile = null;
      }
      if(fCrc != null) {
        // Only the value is reset; CRC computation stays on.
        fCrc.reset();
      }
    }

    protected void xCreateTmpOutput() throws IOException, FileNotFoundException{
      // A file given to the constructor is reused; only a generated one is marked for deletion at
      // exit.
      if (fTmpFile == null) {
        fTmpFile = File.createTempFile("buffMem", "");
        fTmpFile.deleteOnExit();
      }
      fTmpOutput = new BufferedOutputStream(new FileOutputStream(fTmpFile));
      fTmpFileUsed = true;
    }
  }

  /** Formate une chaine avec les arguments dynamiques de la commande (var0 à var9) suivant le type de la commande:<br>
   * type 
   * <ul>
   * <li>=Formatter : Formate suivant les règles de {@link java.util.Formatter}
   * <li>=MessageFormat : Formate suivant les règles de {@link java.text.MessageFormat}
   * </ul>
   * Si aucun type n'est spécifié ou si le type est inconnu, la chaine est retournée telle quelle.
   * @param pCommand la commande porteuse des arguments à intégrer
   * @param pStringToFormat - chaine à formater
   * @param pLocale - utilisée pour la locale (décimales, dates...), peut-être null
   * @return la chaine formatée
   */
  public static CharSequence formatString(IL10nCommand pCommand, CharSequence pStringToFormat, Locale pLocale) {
    // The type must match exactly, case included; any other value returns the text unchanged.
    String vType = (String) pCommand.getParam("type");
    if (vType == null) {
      return pStringToFormat;
    } else if (vType.equals("MessageFormat")) {
      return new MessageFormat(pStringToFormat.toString(), pLocale).format(getDynamicVars(pCommand));
    } else if (vType.equals("Formatter")) {
      StringBuilder vStrBd = new StringBuilder();
      try (Formatter vFormatter = new Formatter(vStrBd)) {
        // A null locale means Formatter applies no localization.
        vFormatter.format(pLocale, pStringToFormat.toString(), getDynamicVars(pCommand));
      }
      return vStrBd;
    } else {
      return pStringToFormat;
    }
  }
  
  public static Object[] getDynamicVars(IL10nCommand pCommand){
    // Variables are collected in order and stop at the first null from var1 on; var0 is always
    // included, even if null. Example: var0="a", var1="b", var2 absent gives {"a", "b"}, and any
    // var3 is ignored.
    Object vVar0 = pCommand.getParam("var0");
    Object vVar1 = pCommand.getParam("var1");
    if (vVar1 == null) {
      return new Object[]{vVar0};
    }
    Object vVar2 = pCommand.getParam("var2");
    if (vVar2 == null) {
      return new Object[]{vVar0, vVar1};
    }
    Object vVar3 = pCommand.getParam("var3");
    if (vVar3 == null) {
      return new Object[]{vVar0, vVar1, vVar2};
    }
    Object vVar4 = pCommand.getParam("var4");
    if (vVar4 == null) {
      return new Object[]{ vVar0, vVar1, vVar2, vVar3};
    }
    Object vVar5 = pCommand.getParam("var5");
    if (vVar5 == null) {
      return new Object[]{ vVar0, vVar1, vVar2, vVar3, vVar4};
    }
    Object vVar6 = pCommand.getParam("var6");
    if (vVar6 == null) {
      return new Object[]{ vVar0, vVar1, vVar2, vVar3, vVar4, vVar5};
    }
    Object vVar7 = pCommand.getParam("var7");
    if (vVar7 == null) {
      return new Object[]{ vVar0, vVar1, vVar2, vVar3, vVar4, vVar5, vVar6};
    }
    Object vVar8 = pCommand.getParam("var8");
    if (vVar8 == null) {
      return new Object[]{ vVar0, vVar1, vVar2, vVar3, vVar4, vVar5, vVar6, vVar7};
    }
    Object vVar9 = pCommand.getParam("var9");
    if (vVar9 == null) {
      return new Object[]{ vVar0, vVar1, vVar2, vVar3, vVar4, vVar5, vVar6, vVar7, vVar8};
    }
    return new Object[]{ vVar0, vVar1, vVar2, vVar3, vVar4, vVar5, vVar6, vVar7, vVar8, vVar9};
  }
  
  /**
   * serialize une liste de contextes dans la struture command.commandmethod.cmdmeth...
   * @param pStatckMethods - la pile
   * @param pBuf - buffer utilisé et retourné, peut-être null. Si null, un StringBuilder est instancié
   * @return le buffer.
   */
  public static StringBuilder serializeStackMethod(List<IL10nMethod> pStatckMethods, StringBuilder pBuf) {
    if (pBuf == null) {
      pBuf = new StringBuilder();
    }
    // Example: methods with codes "a" and "b" give "a.b"; an empty list leaves the buffer
    // unchanged.
    for (int i = 0, l = pStatckMethods.size(); i < l; i++) {
      if (i > 0) {
        pBuf.append('.');
      }
      pBuf.append(pStatckMethods.get(i).getCode());
    }
    return pBuf;
  }

  /**
   * Retourne la chaine décodée.
   * @param pUri
   * @param pOffset
   * @param pOffsetEnd
   * @param pBuf
   * @return la string décodée
   * @throws IOException
   */
  public static StringBuilder decodeURI(CharSequence pUri, int pOffset, int pOffsetEnd, StringBuilder pBuf) throws IOException {
    // The buffer is cleared first, so any previous content is lost.
    pBuf.setLength(0);
    int vCode;
    char vChar;
    for (int i = pOffset; i < pOffsetEnd;) {
      vChar = pUri.charAt(i);
      // A '%' without two characters after it is copied as is.
      if (vChar == '%' && pOffsetEnd >= i + 3) {
        i++;
        vCode = L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++));
        // A lead byte below 128 is ASCII. Otherwise its range sets how many continuation escapes
        // follow.
        if (vCode < 128) {
          pBuf.append((char) vCode);
        } else if (vCode < 224) {
          // If the continuation escapes are not all present, the lead escape is consumed and
          // nothing is appended.
          if (pOffsetEnd >= i + 3 && pUri.charAt(i) == '%') {
            i++;
            // Subtraction binds before the shift, giving (lead - 192) << 6, then adds the
            // continuation byte minus 128. Example: "%C3%A9" gives (195-192)<<6 + 169-128 = 233,
            // 'é'.
            vCode = (vCode - 192 << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            pBuf.append((char) vCode);
          }
        } else if (vCode < 240) {
          if (pOffsetEnd >= i + 6 && pUri.charAt(i) == '%' && pUri.charAt(i + 3) == '%') {
            i++;
            vCode = (vCode - 224 << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            // Example: "%E2%82%AC" gives ((226-224)<<6 + 130-128) << 6 + 172-128 = 8364, '€'.
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            pBuf.append((char) vCode);
          }
        } else if (vCode < 248) {
          if (pOffsetEnd >= i + 9 && pUri.charAt(i) == '%' && pUri.charAt(i + 3) == '%' && pUri.charAt(i + 6) == '%') {
            i++;
            vCode = (vCode - 240 << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            if (Character.isSupplementaryCodePoint(vCode)) {
              pBuf.appendCodePoint(vCode);
            } else {
              pBuf.append((char) vCode);
            }
          }
        } else if (vCode < 252) {
          if (pOffsetEnd >= i + 12 && pUri.charAt(i) == '%' && pUri.charAt(i + 3) == '%' && pUri.charAt(i + 6) == '%' && pUri.charAt(i + 9) == '%') {
            i++;
            vCode = (vCode - 248 << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            pBuf.append((char) vCode);
          }
        } else if (vCode < 254) {
          if (pOffsetEnd >= i + 15 && pUri.charAt(i) == '%' && pUri.charAt(i + 3) == '%' && pUri.charAt(i + 6) == '%' && pUri.charAt(i + 9) == '%' && pUri.charAt(i + 12) == '%') {
            i++;
            vCode = (vCode - 252 << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            i++;
            vCode = (vCode << 6) + L10nUtils.decodeHexa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
            pBuf.append((char) vCode);
          }
        }
      } else if (vChar == '+') {
        pBuf.append(' ');
        i++;
      } else {
        pBuf.append(vChar);
        i++;
      }
    }
    return pBuf;
  }
    
  /** Return true si le caractere est une hexa char. Si ce n'est pas le cas, retourne false
   * @param pChar1
   * @return true si le caractère est hexa. Si ce n'est pas le cas, retourne false
   */
  public static boolean isHexaChar(char pChar1) throws IOException {
    int vDigit;
    vDigit = pChar1 - '0';
    if (vDigit > 9) {
      vDigit = vDigit - ('A' - '0' - 10);
      if (vDigit > 15) {
        vDigit = vDigit - ('a' - 'A');
      }
    }
    return vDigit >= 0 && vDigit <= 15;
  }


  /** Retourne la valeur décimale du caractère.
   * @param pChar1
   * @return la valeur décimale du caractère.
   * @throws IOException si le caractère n'est pas un hexadécimal valide
   */
  public static int decodeHexa(char pChar1) throws IOException {
    int vDigit;
    // Maps '0'-'9', 'A'-'F' and 'a'-'f' onto 0-15. Example: 'a' is 49 past '0', minus 7 gives 42,
    // minus 32 gives 10.
    vDigit = pChar1 - '0';
    if (vDigit > 9) {
      vDigit = vDigit - ('A' - '0' - 10);
      if (vDigit > 15) {
        vDigit = vDigit - ('a' - 'A');
      }
    }
    // Anything left outside 0-15 is rejected with an IOException.
    if (vDigit < 0 || vDigit > 15) {
      throw new IOException("Not an hexadecimal character : " + pChar1);
    }
    return vDigit;
  }

  /** Calcule la valeur décimale d'un code hexa sur 2 char.
   * @param pChar1
   * @param pChar2
   * @return la valeur décimale d'un code hexa sur 2 char.
   * @throws IOException si les caractères ne sont pas des hexadécimaux valides
   */
  public static int decodeHexa(char pChar1, char pChar2) throws IOException {
    // Example: 'A','9' gives (10 << 4) + 9 = 169.
    return (decodeHexa(pChar1) << 4) + decodeHexa(pChar2);
  }

  /** Calcule la valeur décimale d'un code hexa sur 4 char
   * @param pChar1
   * @param pChar2
   * @param pChar3
   * @param pChar4
   * @return la valeur décimale d'un code hexa sur 4 char
   * @throws IOException si les caractères ne sont pas des hexadécimaux valides
   */
  public static int decodeHexa(char pChar1, char pChar2, char pChar3, char pChar4) throws IOException {
    return (decodeHexa(pChar1) << 12) + (decodeHexa(pChar2) << 8) + (decodeHexa(pChar3) << 4) + decodeHexa(pChar4);
  }
  
  /**
   * Retourne le char perttinent [0-9A-F] correspondant à la valeur en hexa.
   * @param pValue - la valeur décimale, seuls ses 4 bits de poids faible sont utilisés
   * @return le caractère, la valeur 0 produit '0', 15 produit 'F'
   */
  public static char encodeHexa1char(int pValue) {
    // Masking keeps the low four bits, so any int gives a valid index.
    return HEXA_DIGIT[pValue & 0x000F];
  }
  
  /**
   * Appende le quadruplet correspondant à la valeur en hexadécmal.<br> avec '0001' pour la valeur 1, '000F' pour la valeur 15 et '00FF' pour la valeur 255
   * @param vValue - la valeur à encoder
   * @param pResult - le buffer où controner le résultat
   * @throws IOException
   */
  public static void encodeHexa4Chars(int vValue, Appendable pResult) throws IOException {
    // Only the low 16 bits are written, most significant nibble first; 255 gives "00FF".
    pResult.append(encodeHexa1char(vValue >> 12));
    pResult.append(encodeHexa1char(vValue >> 8));
    pResult.append(encodeHexa1char(vValue >> 4));
    pResult.append(encodeHexa1char(vValue & 0xF));
  }
}
