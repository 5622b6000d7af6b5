/*
 * Builds a list of ParameterDeriver templates once, at class initialization, from the classpath
 * resource DerivedTrends.properties, turning each non-comment line into one template.
 * getDeriverFor scans the templates in file order and returns the newInstance() result of the
 * first template whose canCompute accepts the storer and parameter pair, or null when none does.
 * Lines that fail to parse are logged and left out of the list.
 */
package com.melvanix.pq.query.trends.derived;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ParameterDeriverFactory {

    private static final Logger LOG = Logger.getLogger(ParameterDeriverFactory.class);

    public static ParameterDeriver getDeriverFor(String derivedStorer, String parameter) {
        for (ParameterDeriver deriver : DERIVED_PARAMETER_TEMPLATES) {
            if (deriver.canCompute(derivedStorer, parameter)) {
                return deriver.newInstance();
            }
        }
        return null;
    }


    /**
     * Filled by the static initializer, so the file is read once per class load and a later edit
     * to the resource is not picked up.
     */
    private static List<ParameterDeriver> DERIVED_PARAMETER_TEMPLATES = readDeriveTemplates();


    private static List<ParameterDeriver> readDeriveTemplates() {
        LinkedList<ParameterDeriver> l = new LinkedList<ParameterDeriver>();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(ParameterDeriverFactory.class.getResourceAsStream(
                    "DerivedTrends.properties")));

            for (String currentLine = in.readLine(); currentLine != null; currentLine =
                    in.readLine()) {
                // Blank lines are not filtered here: they yield zero tokens, fail the count check
                // in parseDerivedFileLine, and are logged and skipped.
                if (!currentLine.startsWith("#")) {
                    ParameterDeriver d = parseDerivedFileLine(currentLine);
                    if (d != null) {
                        l.add(d);
                    }
                }
            }
            in.close();
        } catch (IOException ex) {
            if (in != null)
                try {
                    in.close();
                } catch (IOException exx) {
                }
        }

        return l;
    }

    private static ParameterDeriver parseDerivedFileLine(String s) {
        try {
            //    Storer;Parameter;Unit;Calculator class name;Source [Storer;Source Parameter;Factor]+
            StringTokenizer t = new StringTokenizer(s, ";", false);      // we don't have empty tokens.

            // Four header fields are followed by triples, so 10 tokens give (10-4)/3 = 2 sources;
            // 9 tokens give 1 with remainder 2 and are rejected below.
            int numSourceParameters = (t.countTokens() - 4) / 3;
            if (numSourceParameters < 1)
                throw new Exception("Found " + t.countTokens() + " entries");
            if ((t.countTokens() - 4) % 3 != 0)
                throw new Exception("Found " + t.countTokens() + " entries");

            ParameterDeriver deriver = new ParameterDeriver(numSourceParameters);
            deriver.storer = t.nextToken().trim();
            deriver.parameter = t.nextToken().trim();
            deriver.unit = t.nextToken().trim();

            String calcClass = t.nextToken().trim();
            // The named class needs a public no-argument constructor and must be a Calculator,
            // otherwise the exception drops the whole line.
            deriver.calculator = (Calculator)Class.forName(calcClass).newInstance();

            for (int i = 0; i < numSourceParameters; i++) {
                String requiredStorer = t.nextToken().trim();
                String requiredParameter = t.nextToken().trim();
                String requiredConstant = t.nextToken().trim();
                // Index i keeps the source triples in their order on the line.
                deriver.setRequiredValues(i, requiredStorer, requiredParameter, requiredConstant);
            }
            return deriver;
        } catch (Exception ex) {
            // Logged as fatal, yet loading continues with the next line.
            LOG.fatal("Invalid line in DerivedTrends.properties: " + s + " - " + ex.getMessage(), ex);
        }

        return null;
    }
}
