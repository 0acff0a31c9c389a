/*
 * A Writer filter that copies characters to a destination writer. It cuts out inclusions delimited
 * by the tags (!( and )!) and replaces each one with what the registered IInclResolver objects
 * write. Every write overload funnels into write(int), a four-state machine that tracks how much
 * of an opening or closing tag has matched, collects the inclusion text in fBuff and passes
 * unmatched tag prefixes through unchanged. When a closing tag completes, xExecuteInclusion offers
 * the text to the resolvers in registration order. close emits any unfinished tag or inclusion
 * verbatim before closing the destination.
 */
package com.velvevo.m.ge.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class DynamicInclWriter extends Writer {

   /**
    * The four states of write(int): plain text, partial opening tag, inside an inclusion, partial
    * closing tag.
    */
   protected static final int STATUS_TEXT = 0;
   protected static final int STATUS_TAGOPEN = 1;
   protected static final int STATUS_TAGIN = 2;
   protected static final int STATUS_TAGCLOSE = 3;

   protected static final char[] TAGOPEN_DEFAULT = new char[] {'(', '!', '('};
   protected static final char[] TAGCLOSE_DEFAULT = new char[] {')', '!', ')'};

   protected Writer fWriterDest = null; // le write de destination
   protected IHDialog fDialog = null; // le dialogue. Utilisé par les résolveurs d'inclusion

   protected int fStatus = STATUS_TEXT;
   /**
    * Number of tag characters matched so far, used in both the TAGOPEN and the TAGCLOSE state.
    */
   protected int fPosTagCourant = 0;
   protected char[] fTagOpen = TAGOPEN_DEFAULT; // le tag - début
   protected char[] fTagClose = TAGCLOSE_DEFAULT; // le tag - fin

   /**
    * Created at the first opening tag and then reused; emptied after each inclusion runs.
    */
   protected StringBuffer fBuff = null; // le buffer d'acquisition de l'inclusion
   protected List fResolvers = new ArrayList(); // les résolveurs d'inclusion

   public DynamicInclWriter(final Writer pWriterDest, final IHDialog pDialog) {
      fWriterDest = pWriterDest;
      fDialog = pDialog;
   }

   /**
    * Ajoute un résolveur d'inclusion
    */
   public void addInclResolver(final IInclResolver pIInclResolver) {
      if (pIInclResolver != null)
         fResolvers.add(pIInclResolver);
   }
   
   /**
    * retourne le nombre de résolveur
    */
   public int countResolvers() {
	   return fResolvers == null ? 0 : fResolvers.size();
   }

   /**
    * Si on trouve une inclusion en cours (donc incomplète), on close le flux en l'écrivant (à tout hasard...)
    */
   public void close() throws IOException {
      if (fStatus == STATUS_TAGOPEN) {
         // début de tag incomplet : on l'écrit tel quel
         fWriterDest.write(fTagOpen, 0, fPosTagCourant);
      }
      // An unterminated inclusion is restored as the opening tag, the collected text and the
      // matched part of the closing tag, then reported through the log instead of being resolved.
      if (fStatus == STATUS_TAGIN || fStatus == STATUS_TAGCLOSE) {
         String incl = fBuff.toString();
         fWriterDest.write(fTagOpen);
         fWriterDest.write(incl);
         if (fStatus == STATUS_TAGCLOSE) {
            fWriterDest.write(fTagClose, 0, fPosTagCourant);
         }
         HLogMgr.hPublishException("Terminaison anormale d'une donnée de type 'inclusion-dynamique' dans le dialogue : "+fDialog+". L'inclusion '"+incl+"' n'a pu être exécutée.");
      }
      fWriterDest.close();
   }

   public void flush() throws IOException {
      fWriterDest.flush();
   }

   /**
    * On boucle pour chaque caractère
    */
   public void write(final char[] cbuf, final int pOff, final int pLen) throws IOException {
      int end = pOff + pLen;
      for (int i = pOff; i < end; i++) {
         write(cbuf[i]);
      }
   }

   /**
    * Re-route chaque caractère
    */
   public void write(final int pC) throws IOException {
      switch (fStatus) {
         case STATUS_TEXT :
            // Example with the default tags, input a(!(x)!)b: a is written, the three opening
            // characters move through TAGOPEN to TAGIN, x is buffered, the closing characters move
            // through TAGCLOSE and inclusion x is executed, then b is written.
            if (pC == fTagOpen[0]) {
               // A single-character tag skips the partial-match state.
               if (fTagOpen.length == 1) {
                  if (fBuff == null) {
                     fBuff = new StringBuffer(64);
                  }
                  fStatus = STATUS_TAGIN;
               } else {
                  fStatus = STATUS_TAGOPEN;
                  fPosTagCourant = 1;
               }
            } else {
               fWriterDest.write(pC);
            }
            break;
         case STATUS_TAGOPEN :
            if (pC == fTagOpen[fPosTagCourant]) {
               ++fPosTagCourant;
               if (fTagOpen.length == fPosTagCourant) {
                  if (fBuff == null) {
                     fBuff = new StringBuffer(64);
                  }
                  fStatus = STATUS_TAGIN;
               }
            } else {
               // On a mismatch the partial opening tag was plain text after all and is flushed. If
               // the new character starts a tag again, matching restarts at 1, so ((!( still opens
               // an inclusion.
               fWriterDest.write(fTagOpen, 0, fPosTagCourant);
               if (pC == fTagOpen[0]) {
                  fPosTagCourant = 1;
               } else {
                  fStatus = STATUS_TEXT;
                  fWriterDest.write(pC);
               }
            }
            break;
         case STATUS_TAGIN :
            if (pC == fTagClose[0]) {
               if (fTagClose.length == 1) {
                  xExecuteInclusion();
               } else {
                  fStatus = STATUS_TAGCLOSE;
                  fPosTagCourant = 1;
               }
            } else {
               fBuff.append((char) pC);
            }
            break;
         case STATUS_TAGCLOSE :
            if (pC == fTagClose[fPosTagCourant]) {
               ++fPosTagCourant;
               if (fTagClose.length == fPosTagCourant) {
                  xExecuteInclusion();
               }
            } else {
               // On a mismatch in a closing tag the matched part becomes inclusion text, so x)!y
               // inside an inclusion is kept as x)!y.
               fBuff.append(fTagClose, 0, fPosTagCourant);
               if (pC == fTagClose[0]) {
                  fPosTagCourant = 1;
               } else {
                  fStatus = STATUS_TAGIN;
                  fBuff.append((char) pC);
               }
            }
            break;
      }
   }

   public void write(final String pString) throws IOException {
      int len = pString.length();
      for (int i = 0; i < len; i++) {
         write(pString.charAt(i));
      }
   }

   public void write(final String pString, final int pOff, final int pLen) throws IOException {
      // The end is clamped to the string length, so an over-long pLen stops at the end of pString.
      int max = Math.min(pOff + pLen, pString.length());
      for (int i = pOff; i < max; i++) {
         write(pString.charAt(i));
      }
   }

   /**
    * Exécute l'inclusion (c'est à dire invoque les résolveurs jusqu'à ce que quelqu'un prenne en charge l'inclusion)
    */
   public void xExecuteInclusion() throws IOException {
      // Reset first, so that what the resolvers write to this writer, and the unresolved text
      // written back below, is scanned from the text state.
      fStatus = STATUS_TEXT;
      String incl = fBuff.toString();
      // An empty inclusion, (!()!), produces only the opening tag.
      if (incl.equals("")) { // cas particulier
         fWriterDest.write(fTagOpen);
         return;
      }
      try {
         int i = 0, size = fResolvers.size();
         // Resolvers are tried in order; the first one returning true handles the inclusion and
         // later ones are not asked.
         for (; i < size; i++) {
            if (((IInclResolver) fResolvers.get(i)).resolveIncl(incl, this, fDialog))
               break;
         }
         // i equals size only when no resolver returned true; the text is then written without its
         // delimiters.
         if (i == size) {
            // Personne n'a résolu cette inclusion, on l'écrit telle quelle.
            write(incl);
         }
      } catch (IOException ioe) {
         // Every failure is rethrown as an IOException with the inclusion text added to the
         // message, as the Writer signature requires.
         throw (IOException) HLogMgr.hAddMessage(ioe, "Echec à l'insertion d'une inclusion : '" + incl + "'.");
      } catch (Exception e) {
         throw (IOException) HLogMgr.hAddMessage(new IOException("Echec à l'insertion d'une inclusion : '" + incl + "'."), HLogMgr.hGetMessage(e));
      } finally {
         // The buffer is emptied on every path, so the next inclusion starts clean.
         fBuff.setLength(0);
      }
   }

}
