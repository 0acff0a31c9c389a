/*
 * Builds StatDef objects from the statistics definition XML as SAX events arrive. Each statdef
 * element creates a StatDef registered with the StatBuilder, and later elements attach to that
 * current definition: bases and filters nest through parent links, result types through a stack,
 * and views are appended. startElement makes each new nested object current and endElement moves
 * back to its parent, so the two must see balanced tags. Along the way the handler records which
 * definitions gave a start date and the earliest such date.
 */
package com.velvevo.m.eventlog.stat.core;

import com.velvevo.m.eventlog.stat.StatBuilder;
import com.velvevo.m.eventlog.stat.filters.Filter;
import com.velvevo.m.eventlog.stat.filters.FilterAnd;
import com.velvevo.m.eventlog.stat.filters.FilterNot;
import com.velvevo.m.eventlog.stat.filters.FilterOr;
import com.velvevo.m.eventlog.stat.restype.ResTypeAxeField;
import com.velvevo.m.eventlog.stat.restype.ResTypeAxeTime;
import com.velvevo.m.eventlog.stat.restype.ResTypeData;
import com.velvevo.m.eventlog.stat.viewer.core.ViewDefXsl;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Chargement du fichier de définition XML des statistiques.
 */
public class StatDefContentHandler extends DefaultHandler {

	public static final String TAG_XXX_ATT_CODE = "code";
	public static final String TAG_XXX_ATT_FIELD = "field";
	public static final String TAG_XXX_ATT_FIELDMGR = "fieldMgr";
	public static final String TAG_XXX_ATT_TITLE = "title";
	public static final String TAG_STATS = "statistics";
	public static final String TAG_STAT = "statdef";
	public static final String TAG_STAT_ATT_COMMENT = "comment";
	public static final String TAG_STAT_ATT_PERIOD = "period";
	public static final String TAG_STAT_ATT_STARTANALYSEAT = "startAnalyseAt";
	public static final String TAG_BASE = "base";
	public static final String TAG_FILTER = "filter";
	public static final String TAG_FILTEROR = "filterOr";
	public static final String TAG_FILTERAND = "filterAnd";
	public static final String TAG_FILTERNOT = "filterNot";
	public static final String TAG_FILTER_ATT_VALUE = "value";
	public static final String TAG_FILTER_ATT_REGEXP = "regexp";
	public static final String TAG_RESULTS = "results";
	public static final String TAG_AXE = "axe";
	public static final String TAG_AXETIME = "axeTime";
	public static final String TAG_DATA = "data";
	public static final String TAG_AXE_ATT_UNIT = "unit";
	public static final String TAG_AXE_ATT_PRECISION = "precision";
	public static final String TAG_OCC = "occ";
	public static final String TAG_MIN = "min";
	public static final String TAG_MAX = "max";
	public static final String TAG_SUM = "sum";
	public static final String TAG_AVERAGE = "average";
	public static final String TAG_VIEW = "view";
	public static final String TAG_VIEW_ATT_FORMAT = "format";
	public static final String TAG_VIEW_ATT_SRCXSL = "srcXsl";

	/**
	 * Parses the startAnalyseAt attribute; being static, one formatter is shared by all handler
	 * instances.
	 */
	public static SimpleDateFormat sFormater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
	protected StatBuilder fStatBuilder;
	protected StatDef fCurrentStatDef = null;
	/**
	 * Innermost open filter; its chain of parents leads back to the definition's root filter.
	 */
	protected IFilter fCurrentFilter = null;
	/**
	 * Innermost open base; null when no base element is open.
	 */
	protected BaseDef fCurrentBase = null;
	/**
	 * Open axe, axeTime and data elements, innermost last; a new result type goes under the last
	 * entry or, when the list is empty, directly on the definition.
	 */
	protected List fStackResType = new ArrayList(4);
	/**
	 * Earliest startAnalyseAt time in milliseconds over all definitions; stays Long.MAX_VALUE when
	 * none gives a usable date.
	 */
	protected long fStartForReanalyse = Long.MAX_VALUE;
	/**
	 * Definitions whose startAnalyseAt parsed; null until the first one.
	 */
	protected List fStatDefToReanalyse = null;

	public StatDefContentHandler(StatBuilder pBuilder) {
		super();
		fStatBuilder = pBuilder;
	}

	/**
	 * Dispatches on the local name only; element names not listed here are ignored.
	 */
	public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
		if (pLocalName.equals(TAG_STATS)) {
			// Nothing
		}

		else if (pLocalName.equals(TAG_STAT)) {
			fCurrentStatDef = new StatDef();
			// The definition is registered with the builder before its attributes are set.
			fStatBuilder.xAddStatDef(fCurrentStatDef);
			fCurrentStatDef.setCode(pAttributes.getValue(TAG_XXX_ATT_CODE));
			fCurrentStatDef.setTitle(pAttributes.getValue(TAG_XXX_ATT_TITLE));
			fCurrentStatDef.setComment(pAttributes.getValue(TAG_STAT_ATT_COMMENT));
			fCurrentStatDef.setPeriod(pAttributes.getValue(TAG_STAT_ATT_PERIOD));
			String pStartAt = pAttributes.getValue(TAG_STAT_ATT_STARTANALYSEAT);
			// Example: if one definition parses to 1000 ms and a later one to 500 ms, the minimum
			// becomes 500 and both are listed for reanalysis. An unparseable date is logged, and
			// that definition is neither listed nor counted.
			if (pStartAt != null && pStartAt.length() > 0) {
				try {
					Date vDate = sFormater.parse(pStartAt);
					if (vDate.getTime() < fStartForReanalyse) {
						fStartForReanalyse = vDate.getTime();
					}
					if (fStatDefToReanalyse == null) {
						fStatDefToReanalyse = new ArrayList();
					}
					fStatDefToReanalyse.add(fCurrentStatDef);
				}
				catch (Exception e) {
					HLogMgr.hPublishException(e, new StringBuffer().append("Echec au parsing de la date de début d'analyse de la stat '").append(fCurrentStatDef.getCode()).append("'. Format à respecter: 'yy/MM/dd HH:mm:ss:SSS'.").toString());
				}
			}
			// Result-type stack and current filter are cleared so nothing from the previous
			// definition is attached to this one.
			fStackResType.clear();
			fCurrentFilter = null;
		}

		else if (pLocalName.equals(TAG_BASE)) {
			BaseDef vBase = new BaseDef(fCurrentBase, pAttributes.getValue(TAG_XXX_ATT_CODE), pAttributes.getValue(TAG_XXX_ATT_FIELD), fStatBuilder.getFieldMgr(pAttributes.getValue(TAG_XXX_ATT_FIELDMGR)), pAttributes.getValue(TAG_XXX_ATT_TITLE));
			// A base without a field is accepted only at the root; nested, it is logged and not
			// attached to anything.
			if (vBase.getCdField() == null && vBase.getParentBase() != null) {
				HLogMgr.hPublishException(new StringBuffer().append("Attention : une base sans attribut 'field' ne peut-être placé qu'à la racine. Cette base est ingorée. (voir la définition de la statistqiue '").append(fCurrentStatDef.getCode()).append("').").toString());
			}
			else if (fCurrentBase != null) {
				fCurrentBase.addSubBase(vBase);
			}
			else {
				fCurrentStatDef.addBase(vBase);
			}
			// Made current even when ignored, so the matching end tag moves back to its parent.
			fCurrentBase = vBase;
		}

		else if (pLocalName.equals(TAG_FILTER)) {
			// The filter takes the current filter as parent and becomes current; the first filter
			// opened in a definition becomes its root filter, and nested ones are linked only
			// through the constructor's parent argument.
			fCurrentFilter = new Filter(fCurrentFilter, pAttributes.getValue(TAG_XXX_ATT_FIELD), fStatBuilder.getFieldMgr(pAttributes.getValue(TAG_XXX_ATT_FIELDMGR)), pAttributes.getValue(TAG_FILTER_ATT_VALUE), pAttributes.getValue(TAG_FILTER_ATT_REGEXP));
			if (fCurrentStatDef.getFilter() == null) {
				fCurrentStatDef.setFilter(fCurrentFilter);
			}
		}

		else if (pLocalName.equals(TAG_FILTERAND)) {
			// Combinators follow the same rule as plain filters: the current filter is the parent,
			// the new one becomes current, and it is the root if the definition has none.
			fCurrentFilter = new FilterAnd(fCurrentFilter);
			if (fCurrentStatDef.getFilter() == null) {
				fCurrentStatDef.setFilter(fCurrentFilter);
			}
		}

		else if (pLocalName.equals(TAG_FILTEROR)) {
			fCurrentFilter = new FilterOr(fCurrentFilter);
			if (fCurrentStatDef.getFilter() == null) {
				fCurrentStatDef.setFilter(fCurrentFilter);
			}
		}

		else if (pLocalName.equals(TAG_FILTERNOT)) {
			fCurrentFilter = new FilterNot(fCurrentFilter);
			if (fCurrentStatDef.getFilter() == null) {
				fCurrentStatDef.setFilter(fCurrentFilter);
			}
		}

		else if (pLocalName.equals(TAG_RESULTS)) {
			// Nothing
		}

		else if (pLocalName.equals(TAG_DATA)) {
			// Attached to the innermost open result type when there is one, else to the
			// definition, then pushed so nested elements and aggregate flags apply to it.
			ResTypeData vResType = new ResTypeData(fCurrentStatDef, pAttributes.getValue(TAG_XXX_ATT_CODE), pAttributes.getValue(TAG_XXX_ATT_FIELD), fStatBuilder.getFieldMgr(pAttributes.getValue(TAG_XXX_ATT_FIELDMGR)));
			if (fStackResType.size() > 0) {
				((IResType) fStackResType.get(fStackResType.size() - 1)).addSubResType(vResType);
			}
			else {
				fCurrentStatDef.addResType(vResType);
			}
			fStackResType.add(vResType);
		}

		else if (pLocalName.equals(TAG_AXE) || pLocalName.equals(TAG_AXETIME)) {
			IResType vResType;
			if (pLocalName.equals(TAG_AXE)) {
				// Unit and precision attributes are passed as strings to setPrecision.
				vResType = new ResTypeAxeField(fCurrentStatDef, pAttributes.getValue(TAG_XXX_ATT_CODE), pAttributes.getValue(TAG_XXX_ATT_FIELD), fStatBuilder.getFieldMgr(pAttributes.getValue(TAG_XXX_ATT_FIELDMGR)));
				((ResTypeAxeField) vResType).setPrecision(pAttributes.getValue(TAG_AXE_ATT_UNIT), pAttributes.getValue(TAG_AXE_ATT_PRECISION));
			}
			else {
				// A time axis takes no field attribute.
				vResType = new ResTypeAxeTime(fCurrentStatDef, pAttributes.getValue(TAG_XXX_ATT_CODE), fStatBuilder.getFieldMgr(pAttributes.getValue(TAG_XXX_ATT_FIELDMGR)));
				((ResTypeAxeTime) vResType).setPrecision(pAttributes.getValue(TAG_AXE_ATT_UNIT), pAttributes.getValue(TAG_AXE_ATT_PRECISION));
			}
			if (fStackResType.size() > 0) {
				((IResType) fStackResType.get(fStackResType.size() - 1)).addSubResType(vResType);
			}
			else {
				fCurrentStatDef.addResType(vResType);
			}
			fStackResType.add(vResType);
		}

		else if (pLocalName.equals(TAG_MIN)) {
			// Aggregate tags such as min set a flag on the innermost open result type only when it
			// is a data type; outside a result type or directly under an axis they have no effect.
			if (fStackResType.size() > 0) {
				IResType vResType = (IResType) fStackResType.get(fStackResType.size() - 1);
				if (vResType instanceof ResTypeData) {
					((ResTypeData) vResType).setMin(true);
				}
			}
		}

		else if (pLocalName.equals(TAG_MAX)) {
			if (fStackResType.size() > 0) {
				IResType vResType = (IResType) fStackResType.get(fStackResType.size() - 1);
				if (vResType instanceof ResTypeData) {
					((ResTypeData) vResType).setMax(true);
				}
			}
		}

		else if (pLocalName.equals(TAG_SUM)) {
			if (fStackResType.size() > 0) {
				IResType vResType = (IResType) fStackResType.get(fStackResType.size() - 1);
				if (vResType instanceof ResTypeData) {
					((ResTypeData) vResType).setSum(true);
				}
			}
		}

		else if (pLocalName.equals(TAG_AVERAGE)) {
			if (fStackResType.size() > 0) {
				IResType vResType = (IResType) fStackResType.get(fStackResType.size() - 1);
				if (vResType instanceof ResTypeData) {
					((ResTypeData) vResType).setAverage(true);
				}
			}
		}

		else if (pLocalName.equals(TAG_OCC)) {
			if (fStackResType.size() > 0) {
				IResType vResType = (IResType) fStackResType.get(fStackResType.size() - 1);
				if (vResType instanceof ResTypeData) {
					((ResTypeData) vResType).setOcc(true);
				}
			}
		}

		else if (pLocalName.equals(TAG_VIEW)) {
			ViewDefXsl vViewDef = new ViewDefXsl(fCurrentStatDef);
			vViewDef.setCode(pAttributes.getValue(TAG_XXX_ATT_CODE));
			vViewDef.setTitle(pAttributes.getValue(TAG_XXX_ATT_TITLE));
			vViewDef.setFormat(pAttributes.getValue(TAG_VIEW_ATT_FORMAT));
			String vSrcXsl = pAttributes.getValue(TAG_VIEW_ATT_SRCXSL);
			if (vSrcXsl != null && vSrcXsl.length() > 0) {
				// A relative srcXsl is resolved against the directory holding the definitions
				// file; without srcXsl no XSL file is set.
				vViewDef.setFileXsl(new File(fStatBuilder.getFileStatDefs().getParent(), vSrcXsl));
			}
			fCurrentStatDef.addViewDef(vViewDef);
		}
	}

	/**
	 * Only filter, base and result-type end tags change state; other end tags, statdef included,
	 * leave the current objects as they are.
	 */
	public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
		if (pLocalName.equals(TAG_FILTER) || pLocalName.equals(TAG_FILTERAND) || pLocalName.equals(TAG_FILTEROR) || pLocalName.equals(TAG_FILTERNOT)) {
			// Moves back to the enclosing filter.
			fCurrentFilter = fCurrentFilter.getParentFilter();
		}

		else if (pLocalName.equals(TAG_BASE)) {
			fCurrentBase = fCurrentBase.getParentBase();
		}

		else if (fStackResType.size() > 0
			&& (pLocalName.equals(TAG_AXE) || pLocalName.equals(TAG_AXETIME) || pLocalName.equals(TAG_DATA))) {
			// Pops the innermost result type; the size check keeps an unmatched end tag from
			// failing on an empty list.
			fStackResType.remove(fStackResType.size() - 1);
		}
	}

	/**
	 * Read after parsing; Long.MAX_VALUE means no definition gave a usable start date.
	 */
	public long getStartForReanalyse() {
		return fStartForReanalyse;
	}

	public List getStatDefToReanalyse() {
		return fStatDefToReanalyse;
	}
}
