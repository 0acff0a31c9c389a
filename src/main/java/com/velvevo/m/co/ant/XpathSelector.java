/*
 * Selects a file or resource for an Ant build when an XPath expression, set through the
 * filterXPath parameter, evaluates to true against the resource parsed as XML. setParameters reads
 * the parameters, and verifySettings checks them when isSelected calls validate. getXPath compiles
 * the expression on first use and caches it in fXPath for every later resource. Directories are
 * always selected without being read.
 */
package com.velvevo.m.co.ant;

import com.velvevo.s.fw.util.xml.HPrefixResolverNull;
import com.velvevo.s.fw.util.xml.HPrefixResolverStatic;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import org.apache.xml.dtm.DTM;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPath;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Parameter;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.selectors.ResourceSelector;
import org.apache.tools.ant.types.selectors.BaseExtendSelector;

public class XpathSelector extends BaseExtendSelector implements ResourceSelector {
    /**
     * Expression text from the filterXPath parameter; verifySettings records an error while it is
     * still null.
     */
    private String fFilterXPath = null;
    /**
     * Optional namespace declarations; when null or empty the expression is compiled with the
     * resolver from HPrefixResolverNull.
     */
    private String fFilterXPathNs = null;
    /**
     * Compiled expression, assigned only in getXPath while it is null, so changing parameters
     * after the first evaluation has no effect.
     */
    private XPath fXPath = null;

    public static final String EXPRESSION_XPATH = "filterXPath";
    public static final String EXPRESSION_NS = "filterXPathNs";

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("{xpathselector expression: ");
        sb.append(fFilterXPath);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void setParameters(Parameter[] parameters) {
        super.setParameters(parameters);
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                String paramname = parameters[i].getName();
                // Names are matched case-insensitively, so "FILTERXPATH" also sets the expression;
                // a repeated name keeps the last value, and any other name records an error
                // through setError instead of throwing here.
                if (EXPRESSION_XPATH.equalsIgnoreCase(paramname)) {
                    fFilterXPath = parameters[i].getValue();
                } else if (EXPRESSION_NS.equalsIgnoreCase(paramname)) {
                    fFilterXPathNs = parameters[i].getValue();
                } else {
                    setError("Invalid parameter " + paramname);
                }
            }
        }
    }

    @Override
    public void verifySettings() {
        if (fFilterXPath == null) {
            setError("The " + EXPRESSION_XPATH + " attribute is required");
        }
    }

    @Override
    public boolean isSelected(File basedir, String filename, File file) {
        // The file form wraps the file in a FileResource and uses the resource path; basedir and
        // filename play no part.
        return isSelected(new FileResource(file));
    }

    @Override
    public boolean isSelected(Resource resource) {
        // Runs the verifySettings checks on every call, before the resource is opened.
        validate();
        if (resource.isDirectory()) {
            return true;
        }

        HXPathContextDyn context;
        DTM dtm = null;
        try {
            // Parses the resource into a DTM; any failure here, including opening the stream,
            // becomes a BuildException that names the resource.
            context = new HXPathContextDyn();
            dtm = context.hGetDtm(resource.getInputStream(), null, false);
        } catch (Exception e) {
            throw new BuildException("Could not get InputStream from " + resource.toLongString(), e);
        }
        try {
            // An empty expression makes getXPath return null, so the resource is rejected.
            // Otherwise the expression runs with the document node as context and its result is
            // converted with bool(), so a node-set selects the resource when it is non-empty.
            if (getXPath() != null) {
                if (getXPath().execute(context, dtm.getDocument(), context.getNamespaceContext()).bool()) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new BuildException("Could not read " + resource.toLongString());
        } catch (Exception e) {
            throw new BuildException("Could not execute XPATH : " + e);
        }
    }

    /**
     * Compiles filterXPath once as a SELECT expression; an empty string leaves fXPath null, so
     * each call returns null.
     */
    protected XPath getXPath() throws Exception {
        if (fXPath == null) {
            if (fFilterXPath != null && fFilterXPath.length() > 0) {
                PrefixResolver pr;
                // A non-empty namespace string is passed to parseNsDecl on a static resolver;
                // otherwise the resolver from HPrefixResolverNull.hGet is used.
                if (fFilterXPathNs != null && fFilterXPathNs.length() > 0) {
                    pr = new HPrefixResolverStatic();
                    ((HPrefixResolverStatic) pr).parseNsDecl(fFilterXPathNs);
                } else {
                    pr = HPrefixResolverNull.hGet();
                }
                fXPath = new XPath(fFilterXPath, null, pr, XPath.SELECT);
            }
        }
        return fXPath;
    }
}
