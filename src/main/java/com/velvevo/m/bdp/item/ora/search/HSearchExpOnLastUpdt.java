package com.velvevo.m.bdp.item.ora.search;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
* Expression sur la date de dernière update d'un item.<p>
*/
public class HSearchExpOnLastUpdt extends HSearchExpOn implements IWSearchExp {
   //-------------------------------------------------------------------------
   // CONSTANTES POUR LE CHARGEMENT XML DU FILTRE
   //-------------------------------------------------------------------------

   public static final String TAG_EXP_ATT_OPERATOR = "op";
   public static final String TAG_EXP_ATT_YEAR = "y";
   public static final String TAG_EXP_ATT_MONTH = "M";
   public static final String TAG_EXP_ATT_DAY= "d";
   public static final String TAG_EXP_ATT_HOUR = "h";
   public static final String TAG_EXP_ATT_MIN = "m";
   public static final String TAG_EXP_ATT_SEC = "s";
   public static final String TAG_EXP_ATT_YEAR2 = "y2";
   public static final String TAG_EXP_ATT_MONTH2 = "M2";
   public static final String TAG_EXP_ATT_DAY2= "d2";
   public static final String TAG_EXP_ATT_HOUR2 = "h2";
   public static final String TAG_EXP_ATT_MIN2 = "m2";
   public static final String TAG_EXP_ATT_SEC2 = "s2";
   public static final String TAG_EXP_ATT_BY = "by";
   public static final String OPERATOR_AGE_INF = "AgeInf";
   public static final String OPERATOR_AGE_SUP = "AgeSup";
   public static final String OPERATOR_AGE_BETWEEN = "AgeBetween";
   public static final String OPERATOR_DT_BEFORE = "Before";
   public static final String OPERATOR_DT_AFTER = "After";
   public static final String OPERATOR_DT_BETWEEN = "Between";

   /**
    * Index i holds i as two digits (0 to 31). This covers month+1 (1 to 12), day of month (1 to
    * 31) and hour (0 to 23) directly.
    */
   protected static final String[] INT= new String[] {"00","01","02","03","04","05","06","07","08","09","10","11","12","13","14","15","16","17","18","19",
														 "20","21","22","23","24","25","26","27","28","29","30","31"};
   /**
    * This default applies only until startElement runs, which sets fOp from the attribute or to
    * null.
    */
   protected String fOp = OPERATOR_AGE_INF;
   protected String fBy = null;
   protected String fYear = null;
   protected String fMonth = null;
   protected String fDay = null;
   protected String fHour = null;
   protected String fMin = null;
   protected String fSec = null;
   protected String fYear2 = null;
   protected String fMonth2 = null;
   protected String fDay2 = null;
   protected String fHour2 = null;
   protected String fMin2 = null;
   protected String fSec2 = null;

   /**
    * Instance de Calendar utilisée pour calculer des dates à partir d'un âge.<br>
    * On fait une instance et on s'en sert pour toute la classe, en
    * l'initialisant à chaque utilisation.
    */
   protected Calendar fCal = Calendar.getInstance();

   /**
    * hWriteSqlClause :
    *    filtre éventuel sur l'auteur (i.xmldata.usr), puis " and " comme séparateur.
    *    "i.xmldata.m_dt"
    *    operateur
    *    "TO_TIMESTAMP ('YYYYMMDDHHMISS', 'YYYYMMDDHH24MISS')" ;
    */
   public final void hWriteSqlClause(StringBuffer pBuf) throws Exception {
      // Requete sur l'auteur ?
      boolean vUsrRequest = false;
      // fBy is a space-separated list of authors. One token gives an equality test, and two or
      // more give an in-list. An empty or all-blank fBy yields no token, so no author filter is
      // written.
      if (this.fBy != null){
         StringTokenizer vTok = new StringTokenizer(this.fBy, " ");
         String vAut1 = null;
         String vAut2 = null;
         if (vTok.hasMoreTokens()){
            vAut1 = vTok.nextToken();
         }
         if(vTok.hasMoreTokens()){
            vAut2 = vTok.nextToken();
         }
         if (vAut1 != null){
            if (vAut2 == null){
               pBuf.append("i.xmldata.usr = '");
               xEscapeSql(pBuf, vAut1);
               pBuf.append("'");
            }
            else {
               pBuf.append("i.xmldata.usr in ('");
               xEscapeSql(pBuf, vAut1);
               pBuf.append("','");
               xEscapeSql(pBuf, vAut2);
               while(vTok.hasMoreTokens()){
                  pBuf.append("','");
                  xEscapeSql(pBuf, vTok.nextToken());
               }
               pBuf.append("')");
            }

            vUsrRequest = true;
         }
      }
      // Requete sur les dates ?
      if (this.fOp != null){
         // The separator is written only when an author filter comes before it.
         if (vUsrRequest){
            pBuf.append(" and ");
         }
         pBuf.append("i.xmldata.m_dt ");
         // fOp is compared by identity here and below. This only works because startElement swaps
         // any parsed operator for the matching constant, so that swap must stay.
         if (this.fOp == OPERATOR_AGE_BETWEEN){
            pBuf.append("between ");
            // getTime returns a new Date, so vD1 keeps its value after the shared calendar is
            // reused for vD2.
            Date vD1 = xCalculateDateWithAge(this.fYear, this.fMonth, this.fDay, this.fHour, this.fMin, this.fSec);
            Date vD2 = xCalculateDateWithAge(this.fYear2, this.fMonth2, this.fDay2, this.fHour2, this.fMin2, this.fSec2);
            // Between needs its lower bound first. A larger age gives an earlier date: ages of 1
            // and 2 years give vD1 = now minus 1 year and vD2 = now minus 2 years, so vD2 is
            // written first.
            if (vD1.before(vD2)){
               xWriteSqlDate(pBuf, vD1);
               pBuf.append(" and ");
               xWriteSqlDate(pBuf, vD2);
            }
            else{
               xWriteSqlDate(pBuf, vD2);
               pBuf.append(" and ");
               xWriteSqlDate(pBuf, vD1);
            }
         }
         else if (this.fOp == OPERATOR_DT_BETWEEN){
            pBuf.append("between ");
            xWriteSqlDate(pBuf, this.fYear, this.fMonth, this.fDay, this.fHour, this.fMin, this.fSec);
            pBuf.append(" and ");
            xWriteSqlDate(pBuf, this.fYear2, this.fMonth2, this.fDay2, this.fHour2, this.fMin2, this.fSec2);
         }
         else {
            // An age below the limit means a change after now minus that age. For example, AgeInf
            // with y=1 gives m_dt >= now minus one year, and AgeSup with y=1 gives m_dt <= that
            // date.
            if (this.fOp == OPERATOR_AGE_INF || this.fOp == OPERATOR_DT_AFTER){
               pBuf.append(">= ");
            }
            else if (this.fOp == OPERATOR_AGE_SUP || this.fOp == OPERATOR_DT_BEFORE){
               pBuf.append("<= ");
            }
            if(this.fOp == OPERATOR_AGE_INF || this.fOp == OPERATOR_AGE_SUP){
               Date vDt = xCalculateDateWithAge(this.fYear, this.fMonth, this.fDay, this.fHour, this.fMin, this.fSec);
               xWriteSqlDate(pBuf, vDt);
            }
            else{
               xWriteSqlDate(pBuf, this.fYear, this.fMonth, this.fDay, this.fHour, this.fMin, this.fSec);
            }
         }
      }
   }

   /**
    * Retourne une date à partir d'une date du jour moins un âge.
    */
   protected Date xCalculateDateWithAge(String pYear, String pMonth, String pDay, String pHour, String pMin, String pSec) throws Exception{
      Date vDate = new Date(); // La date du jour
      // fCal is shared by the whole instance, so it is reset to now before each use. Otherwise the
      // previous date would carry over.
      this.fCal.setTime(vDate);
      int vVal;
      // Units are subtracted from years down to seconds, and Calendar clamps the day at month
      // ends. For example, 31 March minus 1 month gives the last day of February, so changing this
      // order can change the result.
      if (pYear != null && pYear.length() > 0){
         // A non-numeric value throws NumberFormatException, and a negative value moves the date
         // forward.
         vVal = Integer.parseInt(pYear);
         this.fCal.add(Calendar.YEAR, -vVal);
      }
      if (pMonth != null && pMonth.length() > 0){
         vVal = Integer.parseInt(pMonth);
         this.fCal.add(Calendar.MONTH, -vVal);
      }
      if (pDay != null && pDay.length() > 0){
         vVal = Integer.parseInt(pDay);
         this.fCal.add(Calendar.DAY_OF_MONTH, -vVal);
      }
      if (pHour != null && pHour.length() > 0){
         vVal = Integer.parseInt(pHour);
         this.fCal.add(Calendar.HOUR_OF_DAY, -vVal);
      }
      if (pMin != null && pMin.length() > 0){
         vVal = Integer.parseInt(pMin);
         this.fCal.add(Calendar.MINUTE, -vVal);
      }
      if (pSec != null && pSec.length() > 0){
         vVal = Integer.parseInt(pSec);
         this.fCal.add(Calendar.SECOND, -vVal);
      }
      vDate = this.fCal.getTime();
      return vDate;
   }

	/**
	 * Ecrit un expression SQL pour une date. Si le mois ou le jour est vide, 01 est écrit dans la requete ;
	 * si l'heure, la minute ou la seconde est vide, 00 est écrit.
	 * Ex : année = 2006, mois = vide, jour = 18, heure = 6, min et sec = vide
	 * --> TO_TIMESTAMP ('20060118060000', 'YYYYMMDDHH24MISS')
	 * @param pBuf Buffer destinataire.
	 * @param pYear Année
	 * @param pMonth Mois
	 * @param pDay Jour du mois
	 * @param pHour Heure du jour
	 * @param pMin Minute
	 * @param pSec Seconde
	 */
  protected void xWriteSqlDate(StringBuffer pBuf, String pYear, String pMonth, String pDay, String pHour, String pMin, String pSec) {
		pBuf.append("TO_TIMESTAMP ('");

		// Année
		xAppendSqlValue(pBuf, pYear);
		// Mois
		if(pMonth == null || pMonth.length() == 0){
			pBuf.append("01");
  		}
  		else {
  			// Si le champ n'a qu'un chiffre on le préfixe d'un zéro.
  			if(pMonth.length() == 1) {
  				// Only one-digit values are padded. Longer values are appended as they are, and
  				// the year is never padded.
  				pBuf.append('0');
  		   }
  			xAppendSqlValue(pBuf, pMonth);
  		}
		// Jour
		if(pDay == null || pDay.length() == 0){
			pBuf.append("01");
		}
		else {
			// Si le champ n'a qu'un chiffre on le préfixe d'un zéro.
			if(pDay.length() == 1) {
	   		 pBuf.append('0');
	   	   }
	   	 xAppendSqlValue(pBuf, pDay);
		}

	   // Heure
	   if(pHour == null || pHour.length() == 0){
	   	pBuf.append("00");
	   }
	   else {
	   	// Si le champ n'a qu'un chiffre on le préfixe d'un zéro.
	   	   if(pHour.length() == 1)
	   		 pBuf.append('0');
	   	 xAppendSqlValue(pBuf, pHour);
	   }

		// Minute
		if(pMin == null || pMin.length() == 0){
			pBuf.append("00");
		}
		else {
			// Si le champ n'a qu'un chiffre on le préfixe d'un zéro.
			if(pMin.length() == 1) {
	   		 pBuf.append('0');
	   	   }
	   	 xAppendSqlValue(pBuf, pMin);
		}

		// Seconde
		if(pSec == null || pSec.length() == 0){
			pBuf.append("00");
		}
		else {
			// Si le champ n'a qu'un chiffre on le préfixe d'un zéro.
			if(pSec.length() == 1) {
	   		 pBuf.append('0');
	   	   }
	   	 xAppendSqlValue(pBuf, pSec);
		}

		// The mask expects 14 digits: a four-digit year, then two digits for each other field.
		pBuf.append("', 'YYYYMMDDHH24MISS')");
	}

  /**
   * Ajoute une valeur dans un littéral SQL en doublant les apostrophes.
   */
  private static void xAppendSqlValue(StringBuffer pBuf, String pValue) {
		// Doubling apostrophes keeps the value inside its SQL string literal.
		pBuf.append(pValue == null ? null : pValue.replace("'", "''"));
	}

  /**
	 * Ecrit un expression SQL pour une date donnée.
	 * Ex : TO_TIMESTAMP ('20060118060000', 'YYYYMMDDHH24MISS')
	 * @param pBuf Buffer destinataire.
	 * @param pDate Date à écrire.
	 */
	protected void xWriteSqlDate(StringBuffer pBuf, Date pDate) throws Exception {
		// Les mois et les jours sont écrits sur deux caractères.
		pBuf.append("TO_TIMESTAMP ('");
		this.fCal.setTime(pDate);
		// Année
		int vYear = this.fCal.get(Calendar.YEAR);
		// Only years 2000 to 2031 fit the two-digit table. Any other year is written with
		// Integer.toString, which gives four digits only for years 1000 to 9999.
		if (vYear >= 2000 && vYear <= 2031){
			pBuf.append("20");
			pBuf.append(INT[vYear-2000]);
		}
		else{
			pBuf.append(Integer.toString(vYear));
		}
		// Mois (attention : +1, Calendar commence à zéro pour janvier)
		pBuf.append(INT[this.fCal.get(Calendar.MONTH)+1]);
		// Date du mois
		pBuf.append(INT[this.fCal.get(Calendar.DATE)]);
		// Heure du jour
		pBuf.append(INT[this.fCal.get(Calendar.HOUR_OF_DAY)]);
		// Minute de l'heure
		int vVal = this.fCal.get(Calendar.MINUTE);
		// Values of 32 to 59 fall outside the table, but Integer.toString already gives them two
		// digits.
		if (vVal <= 31){
			pBuf.append(INT[vVal]);
		}
		else{
			pBuf.append(Integer.toString(vVal));
		}
		// Secondes
		vVal = this.fCal.get(Calendar.SECOND);
		if (vVal <= 31){
			pBuf.append(INT[vVal]);
		}
		else{
			pBuf.append(Integer.toString(vVal));
		}
		pBuf.append("', 'YYYYMMDDHH24MISS')");
	}

   /* ------------------------------------------------------------------------
    *    writeXmlExp
    */
   public final void hWriteXmlExp(IHXmlWriter pWriter) throws Exception {
      // The attribute names match those read in startElement, so the written expression can be
      // parsed back.
      pWriter.hWriteStartTag("exp");
      pWriter.hWriteAttribut("type", this.fType);
      if (this.fBy != null){
         pWriter.hWriteAttribut(TAG_EXP_ATT_BY, this.fBy);
      }
      if (this.fOp != null){
         pWriter.hWriteAttribut(TAG_EXP_ATT_OPERATOR, this.fOp);
         if (this.fYear != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_YEAR, this.fYear);
         }
         if (this.fMonth != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_MONTH, this.fMonth);
         }
         if (this.fDay != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_DAY, this.fDay);
         }
         if (this.fHour != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_HOUR, this.fHour);
         }
         if (this.fMin != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_MIN, this.fMin);
         }
         if (this.fSec != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_SEC, this.fSec);
         }
         if (this.fYear2 != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_YEAR2, this.fYear2);
         }
         if (this.fMonth2 != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_MONTH2, this.fMonth2);
         }
         if (this.fDay2 != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_DAY2, this.fDay2);
         }
         if (this.fHour2 != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_HOUR2, this.fHour2);
         }
         if (this.fMin2 != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_MIN2, this.fMin2);
         }
         if (this.fSec2 != null){
            pWriter.hWriteAttribut(TAG_EXP_ATT_SEC2, this.fSec2);
         }
      }
      pWriter.hWriteEndEmptyTag();
   }

   /* ------------------------------------------------------------------------
	 *    startElement
	 */
	public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts)
	throws org.xml.sax.SAXException {
      if (pLocalName.equals("exp")) {
         this.fBy = pAtts.getValue(TAG_EXP_ATT_BY);
         this.fOp = pAtts.getValue(TAG_EXP_ATT_OPERATOR);
         // An empty operator attribute counts as absent, which leaves out the date filter
         // entirely.
         if (this.fOp != null && this.fOp.length() == 0){
            this.fOp = null;
         }
         if (this.fOp != null){

            // The operator is replaced by the constant itself, not just matched. hWriteSqlClause
            // compares operators with ==, and an equal but distinct string would match no branch.
            if(this.fOp.equals(OPERATOR_AGE_INF)){
               this.fOp = OPERATOR_AGE_INF;
            }
            else if(this.fOp.equals(OPERATOR_AGE_SUP)){
               this.fOp = OPERATOR_AGE_SUP;
            }
            else if(this.fOp.equals(OPERATOR_AGE_BETWEEN)){
               this.fOp = OPERATOR_AGE_BETWEEN;
            }
            else if(this.fOp.equals(OPERATOR_DT_BEFORE)){
               this.fOp = OPERATOR_DT_BEFORE;
            }
            else if(this.fOp.equals(OPERATOR_DT_AFTER)){
               this.fOp = OPERATOR_DT_AFTER;
            }
            else if(this.fOp.equals(OPERATOR_DT_BETWEEN)){
               this.fOp = OPERATOR_DT_BETWEEN;
            }
            else{
               throw new SAXException("Le type d'opérateur '"+this.fOp+"' est inconnu pour une recherche sur les dates de modifications. Valeurs autorisées : " +
            		                   OPERATOR_AGE_SUP+" (défaut), "+OPERATOR_AGE_INF+", "+OPERATOR_AGE_BETWEEN+", "+OPERATOR_DT_BEFORE+", "+OPERATOR_DT_AFTER+", "+OPERATOR_DT_BETWEEN+".");
            }
            // Date fields are read only when an operator is present.
            this.fYear = pAtts.getValue(TAG_EXP_ATT_YEAR);
            this.fMonth = pAtts.getValue(TAG_EXP_ATT_MONTH);
            this.fDay = pAtts.getValue(TAG_EXP_ATT_DAY);
            this.fHour = pAtts.getValue(TAG_EXP_ATT_HOUR);
            this.fMin = pAtts.getValue(TAG_EXP_ATT_MIN);
            this.fSec = pAtts.getValue(TAG_EXP_ATT_SEC);

            // The second date is read only for the two between operators.
            if (this.fOp == OPERATOR_AGE_BETWEEN || this.fOp == OPERATOR_DT_BETWEEN){
               this.fYear2 = pAtts.getValue(TAG_EXP_ATT_YEAR2);
               this.fMonth2 = pAtts.getValue(TAG_EXP_ATT_MONTH2);
               this.fDay2 = pAtts.getValue(TAG_EXP_ATT_DAY2);
               this.fHour2 = pAtts.getValue(TAG_EXP_ATT_HOUR2);
               this.fMin2 = pAtts.getValue(TAG_EXP_ATT_MIN2);
               this.fSec2 = pAtts.getValue(TAG_EXP_ATT_SEC2);
            }
         }
      }
	}
}
