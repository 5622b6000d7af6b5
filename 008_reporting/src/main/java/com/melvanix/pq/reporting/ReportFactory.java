/*
 * Describes one JasperReports report as a bean (title, category, design locations and a
 * harmonic-data flag) and reads lists of such beans from XML with XMLDecoder via
 * getAllReportFactories. loadDesign must run before generateReport. It rebuilds designParameters
 * with the title, logo, formatting settings and compiled sub-designs, and compiles the outer frame
 * design. generateReport overlays the caller's content on those parameters and fills the frame
 * with an empty data source; savePDFReport writes the result as a PDF. Compiled designs live in a
 * static cache shared by every instance and keyed by design location.
 */
package com.melvanix.pq.reporting;

import java.awt.Image;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import net.sf.jasperreports.compilers.JRBshCompiler;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class ReportFactory implements Serializable
{
    private static final long serialVersionUID = 1700080220721892147L;

    private String mainReportDesignLocation;
    private String title;
    private String category;
    private String[] subReportDesignLocations;
    private String frameDesignLocation;
    private boolean requiresHarmonicData = false;

    /**
     * Keyed by location without the ".jrxml" suffix and never cleared, so a design edited on disk
     * after its first compile is not re-read while this class stays loaded.
     */
    private static Map<String, JasperReport> REPORT_CACHE = new HashMap<String, JasperReport>();

    private static JasperReport compileReportDesign(String reportDesignLocation)
                    throws Throwable
    {
        if (REPORT_CACHE.containsKey(reportDesignLocation))
            return REPORT_CACHE.get(reportDesignLocation);
        InputStream is = null;
        try
        {
            is = openResource(reportDesignLocation + ".jrxml");
            JasperDesign design = JRXmlLoader.load(is);
            // The BeanShell compiler evaluates report expressions through BeanShell instead of
            // compiling Java classes.
            JRBshCompiler compiler = new JRBshCompiler();
            JasperReport report = compiler.compileReport(design);
            // Only a successful compile is cached; a failure is retried on the next call.
            REPORT_CACHE.put(reportDesignLocation, report);
            return report;
        }
        catch (Throwable t)
        {
            System.out.println("Cannot compile report " + reportDesignLocation);
            // Rethrown after logging, so loadDesign's catch sees the failure and stops its
            // remaining steps.
            throw t;
        }
        finally
        {
            // Errors while closing are swallowed, so they cannot replace the compiled report or
            // the original exception.
            try
            {
                if (is != null) is.close();
            }
            catch (Exception e)
            {
            }

        }

    }

    /**
     * Resolves to .melvanix/pq/reports under the user's home directory and is fixed when the class
     * initialises.
     */
    private static String REPORTS_PATH = System.getProperty("user.home")
                    + File.separator + ".melvanix" + File.separator + "pq"
                    + File.separator + "reports";

    private static InputStream openResource(String resourceTitle)
    {
        try
        {
            return new FileInputStream(REPORTS_PATH + File.separator
                            + resourceTitle);
        }
        catch (FileNotFoundException e)
        {
            // A relative name resolves against this class's package on the classpath, and the
            // result is null when the resource is absent there too.
            return ReportFactory.class.getResourceAsStream(resourceTitle);
        }
    }

    /**
     * Shared base parameters, rebuilt by loadDesign and copied for every fill, so a fill never
     * modifies them.
     */
    private Map<String, Object> designParameters = new HashMap<String, Object>();
    /**
     * Set only by loadDesign; it is null until then, and if loadDesign fails before reaching it,
     * the previous frame is kept.
     */
    private JasperReport frame;

    public void loadDesign()
    {
        // Cleared first, so that reloading does not keep subreport entries from an earlier
        // location list.
        designParameters.clear();
        try
        {
            designParameters.put("title", title);
            // A fixed subtitle; a "subtitle" key in generateReport's content replaces it, because
            // that map is applied last.
            designParameters.put("subtitle", "of MPBla for Feb 2005");
            // The logo is read from the classpath beside this class; an IOException is printed and
            // the remaining parameters are still set.
            Image logo = ImageIO.read(getClass().getResource("melvanix180.jpg"));
            designParameters.put("logo", logo);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        designParameters.put("short_date_format", "yyyy-MM-dd");
        designParameters.put("timezone", TimeZone.getDefault());
        int i = 0;
        try
        {
            // Each compiled subreport is stored under its own location string as the parameter
            // name, and the loop is skipped when no locations are set.
            for (; subReportDesignLocations != null
                            && i < subReportDesignLocations.length; i++)
                designParameters.put(subReportDesignLocations[i],
                                compileReportDesign(subReportDesignLocations[i]));
            designParameters.put("content",
                            compileReportDesign(mainReportDesignLocation));
            frame = compileReportDesign(frameDesignLocation);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    public JasperPrint generateReport(Map<String, Object> content)
                    throws JRException
    {
        Map<String, Object> parameters = new HashMap<String, Object>(
                        designParameters);

        // Caller entries overwrite design entries with the same key, such as "title" or
        // "subtitle".
        parameters.putAll(content);

        // JREmptyDataSource supplies a single empty record, so everything the report shows must
        // come from the parameters.
        return JasperFillManager.fillReport(frame, parameters,
                        new JREmptyDataSource());
    }

    public void savePDFReport(Map<String, Object> content, String filename)
                    throws JRException
    {

        JasperPrint print = generateReport(content);
        // The check is case-sensitive: "week" becomes "week.pdf", while "week.PDF" becomes
        // "week.PDF.pdf".
        if (!filename.endsWith(".pdf"))
            filename = filename + ".pdf";
        JasperExportManager.exportReportToPdfFile(print, filename);
    }

    public static List<ReportFactory> getAllReportFactories()
    {
        List<ReportFactory> factories = new ArrayList<ReportFactory>();
        // Both lists are read, and their entries are appended in this order; a file missing from
        // both locations adds nothing.
        addFactories(factories, openResource("reports.xml"));
        addFactories(factories, openResource("all_report_factories.xml"));
        return factories;
    }

    private static void addFactories(Collection<ReportFactory> factories,
                    InputStream is)
    {
        if (is == null) return;
        try
        {
            XMLDecoder decoder = new XMLDecoder(is);

            // The XML's root object must be a collection of ReportFactory beans; the unchecked
            // cast only fails when an element is used as a ReportFactory.
            factories.addAll((Collection<ReportFactory>) decoder.readObject());

        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String[] getSubReportDesignLocations()
    {
        return subReportDesignLocations;
    }

    public void setSubReportDesignLocations(String[] subReportDesignLocations)
    {
        this.subReportDesignLocations = subReportDesignLocations;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getFrameDesignLocation()
    {
        return frameDesignLocation;
    }

    public void setFrameDesignLocation(String frameDesignLocation)
    {
        this.frameDesignLocation = frameDesignLocation;
    }

    public String getMainReportDesignLocation()
    {
        return mainReportDesignLocation;
    }

    public void setMainReportDesignLocation(String mainReportDesignLocation)
    {
        this.mainReportDesignLocation = mainReportDesignLocation;
    }

    @Override
    public String toString()
    {
        // Lists show the title, and a factory without one yields null.
        return getTitle();
    }

    public boolean isRequiresHarmonicData()
    {
        return requiresHarmonicData;
    }

    public void setRequiresHarmonicData(boolean requiresHarmonicData)
    {
        this.requiresHarmonicData = requiresHarmonicData;
    }
}
