/*
 * Jelly tag that builds a PDF concatenation across several tag invocations. The ConcatPdf object
 * lives in the context variable named by var: it is created on first use and reused on every later
 * call with the same name. Each invocation may add one PDF with a page placement, and may write
 * everything collected so far to a destination path. Scripts therefore call the tag with addPdf
 * one or more times, then once with generate.
 */
package com.velvevo.m.ge.jelly;

import com.velvevo.ext.pdf.ConcatPdf;
import com.velvevo.m.co.jelly.ZTag;
import com.velvevo.s.fw.log.HLogMgr;

import org.apache.commons.jelly.XMLOutput;

public class ZTagConcatpdf extends ZTag {

    protected String                        fVar  = null;

    protected  String                fAddPdf  = null;
    protected  String                fOnPage  = null;
    protected  String                fGenerate  = null;

    protected void xDoTag(XMLOutput pOutput) throws Exception {
        // Without var there is nowhere to keep the concatenator between invocations.
        if (fVar == null) throw HLogMgr.hNewException("Le nom du concatener de PDF est obligatoire (attribut 'var').");
        Object uCre=getContext().findVariable(fVar);
        ConcatPdf uConcat=null;
        if (uCre!=null) {
            // A variable of that name holding any other type is rejected, not overwritten.
            if(uCre instanceof ConcatPdf) uConcat=(ConcatPdf)uCre;
            else throw HLogMgr.hNewException("La variable '" + fVar + "' n'est pas un concatener de PDF.");
        } else {
            uConcat=new ConcatPdf();
            getContext().setVariable(fVar, uConcat);
        }
        if (fAddPdf!=null) {
            // With onPage absent the placement is ONPAGE_FIRST; "pair" gives ONPAGE_PAIR; any
            // other value, for example "impair" or a misspelling, gives ONPAGE_IMPAIR.
            int uOnPage=ConcatPdf.ONPAGE_FIRST;
            if (fOnPage!=null) {
                if (fOnPage.equals("pair")) uOnPage=ConcatPdf.ONPAGE_PAIR;
                else uOnPage=ConcatPdf.ONPAGE_IMPAIR;
            }
            uConcat.addPdf(fAddPdf,uOnPage);
        }
        if (fGenerate!=null) {
            uConcat.setPathDst(fGenerate);
            try {
                uConcat.generate();
            } catch (Exception e) {
                // A generation failure is only published to the log as an Error, so the script
                // carries on after it.
                HLogMgr.hPublishException(e,"Echec à la concaténation des pdf","Error");
            } finally {
                // Only the local reference is cleared; the concatenator stays in the context under
                // var.
                uConcat=null;
            }
        }
    }

    public String getVar() {
        return fVar;
    }

    public void setVar(String pVar) {
        fVar=pVar;
    }
  
    public String getAddPdf() {
        return fAddPdf;
    }
    public void setAddPdf(String pAddPdf) {
        this.fAddPdf = pAddPdf;
    }
    public String getOnPage() {
        return fOnPage;
    }
    public void setOnPage(String pOnPage) {
        this.fOnPage = pOnPage;
    }

    public String getGenerate() {
        return fGenerate;
    }
    public void setGenerate(String pGenerate) {
        this.fGenerate = pGenerate;
    }
      
}
