package com.velvevo.m.eventlog.stat;

/**
 * Type de période de stat, identifié par un caractère.
 */
public class PeriodType {
	
	/** Constante pour la période INFINITE. */
	public static final char PERIOD_INFINITE = 'I';
	/** Constante pour la période HOUR. */
	public static final char PERIOD_HOUR = 'H';
	/** Constante pour la période DAY. */
	public static final char PERIOD_DAY = 'D';
	/** Constante pour la période WEEK. */
	public static final char PERIOD_WEEK = 'W';
	/** Constante pour la période MONTH. */
	public static final char PERIOD_MONTH = 'M';
	/** Constante pour la période YEAR. */
	public static final char PERIOD_YEAR = 'Y';
	
	/**  Période définissant le JOUR. */
	public static final PeriodType DAY = new PeriodType(PERIOD_DAY);
	/**  Période définissant l'HEURE. */
	public static final PeriodType HOUR = new PeriodType(PERIOD_HOUR);
	/**  Période définissant l'infini. */
	public static final PeriodType INFINITE = new PeriodType(PERIOD_INFINITE);
	/**  Période définissant le MOIS. */
	public static final PeriodType MONTH = new PeriodType(PERIOD_MONTH);
	/**  Période définissant la SEMAINE. */
	public static final PeriodType WEEK = new PeriodType(PERIOD_WEEK);
	/**  Période définissant l'ANNEE. */
	public static final PeriodType YEAR = new PeriodType(PERIOD_YEAR);
	
	/**
	 * Retourne la def de période pour un caractère (INFINITE si inconnu).
	 */
	public static PeriodType getPeriodDefByType(char pType) {
		// The argument is upper-cased first, so 'd' and 'D' both give DAY.
		switch (Character.toUpperCase(pType)) {
			case PERIOD_INFINITE: return INFINITE;
			case PERIOD_HOUR: return HOUR;
			case PERIOD_DAY: return DAY;
			case PERIOD_WEEK: return WEEK;
			case PERIOD_MONTH: return MONTH;
			case PERIOD_YEAR: return YEAR;
		}
		// Any unknown character falls back to INFINITE; no exception is thrown.
		return INFINITE;
	}
	
	/** Code du type de période en cours. */
	protected char fType = PERIOD_INFINITE;
	
	/** Constructeur privé. Constructeur pour les périodes définies.
	 * @param pType Type de période.
	 */
	private PeriodType(char pType) {
		// The constructor is private, so the six constants above are the only instances and can be
		// compared with ==.
		fType = pType;
	}

	/**
	 * Retourne le type de période.
	 * @return Type de période.
	 */
	public char getType() {
		// Always one of the six PERIOD_ characters, since only the constants call the constructor.
		return fType;
	}
}
