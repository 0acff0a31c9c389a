package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import eu.velvevo.commons.user.PasswordHasher;

import java.io.IOException;

/**
 * Il supporte uniquement les passages de String vers la représentation d'un pass encodé.
 * Il faudrait ajouter des primitives pour décoder un Pass encodé (ex: vérifier si un pwd encode  == pass en String 
 */
public class HashPasswordMethod extends MethodInlineBase {

  protected PasswordHasher.HashMethod fHashMethod;
  
  public HashPasswordMethod(String pHashMethod) {
    // The code name carries the method suffix, so each hash method has its own code.
    super("hashpwd"+pHashMethod);
    // valueOf throws IllegalArgumentException for an unknown name, so the null check below never
    // fires for objects made by these constructors.
    fHashMethod=PasswordHasher.HashMethod.valueOf(pHashMethod);
  }
  public HashPasswordMethod(IL10nMethodInline pPrevious, String pHashMethod) {
    super("hashpwd"+pHashMethod, pPrevious);
    fHashMethod=PasswordHasher.HashMethod.valueOf(pHashMethod);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    return pCommand;
  }

  /**
   * @see com.velvevo.l10n.scanmeth.inline.IL10nMethodInline#encodeResult(java.lang.StringBuilder, java.lang.String)
   */
  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    if(pResult == null || pResult.length()==0){
      //Pwd vide : rien à encoder
      return pResult;
    }
    else{
      if(fHashMethod==null){
        throw new IOException("No HashMethod specified");
      }
      else{
        // A value that already starts with the export prefix is taken as hashed and returned
        // unchanged. This keeps the step idempotent when it runs again on its own output.
        if(pResult.indexOf(fHashMethod.exportPrefix())==0){
          return pResult;
        }
        else{
          //Il faut encoder
          PasswordHasher vPwdHasher = new PasswordHasher();
          vPwdHasher.setMethodForDigest(fHashMethod);
          // Digested with a null salt argument and 0L. The result is then exported in prefixed
          // form, so the check above will recognise it.
          return new StringBuilder(fHashMethod.export(vPwdHasher.digestPassword(pResult.toString(), null, 0L)));
        }
      }
    }
  }

}
