package com.melvanix.pq.query.trends.derived;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Every derived trend in the shipped DerivedTrends.properties is found by ParameterDeriverFactory,
 * so no line names a missing calculator or has a wrong field count.
 */
public class DerivedTrendsTest {
    @Test
    public void everyShippedLineGivesADeriver() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                ParameterDeriverFactory.class.getResourceAsStream("DerivedTrends.properties")));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.startsWith("#")) {
                String[] f = line.split(";");
                String parameter = f[1].replace("*", "3");
                assertNotNull(line, ParameterDeriverFactory.getDeriverFor(f[0], parameter));
            }
        }
        in.close();
    }
}
