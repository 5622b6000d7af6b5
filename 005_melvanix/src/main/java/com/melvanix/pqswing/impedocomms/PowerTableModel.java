/*
 * Table model of five rows, four power channels and a total, each with seven columns of readings.
 * recalc copies values from a RealtimeMeterFacade into the fixed data array and fires no change
 * events, so PowerMeterPanel.repaintUI has to follow it. A null cell marks a value that is not
 * shown.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.recorders.impedo1.RealtimeMeterFacade;

import javax.swing.table.AbstractTableModel;

class PowerTableModel extends AbstractTableModel {

    // Data
    private Object[][] data = {
            {"  P1", null, null, null, null, null, null},
            {"  P2", null, null, null, null, null, null},
            {"  P3", null, null, null, null, null, null},
            {"  P4", null, null, null, null, null, null},
            {"  Ptotal", null, null, null, null, null, null}
    };

    /**
     * Indices into each data row and into colNames. getColumnCount uses row 0's length, so the
     * arrays must stay seven wide.
     */
    public static final int COL_PHASE = 0;
    public static final int COL_VA = 1;
    public static final int COL_WATT = 2;
    public static final int COL_VAR = 3;
    public static final int COL_PF = 4;
    public static final int COL_POWERANGLE = 5;
    public static final int COL_AMPS = 6;

    private String[] colNames = {
            "Power Meter",
            "VA",
            "Power\n(Watt)",
            "var",
            "Power Factor\n     p.u.",
            "Power angle\n  (degrees)",
            "Source Current\n   (Ampere)"
    };

    public void recalc(RealtimeMeterFacade dm) {

        for (int r = 0; r < 4; r++) {
            Object[] row = data[r];
            // An empty current-source string means the channel has no current assigned. Its label
            // ends in "= 0" and all of its numeric cells are cleared.
            if (dm.powerChannelCurrentSource[r].length() == 0) {
                row[COL_PHASE] = "  P" + (r + 1) + " = 0";
                row[COL_POWERANGLE] = null;
                row[COL_PF] = null;
                row[COL_VAR] = null;
                row[COL_VA] = null;
                row[COL_AMPS] = null;
                row[COL_WATT] = null;
            } else {
                // For r = 0 with source "A", the label reads "  P1 = V1 x A".
                row[COL_PHASE] = "  P" + (r + 1) + " = V" + (r + 1) + " x " + dm.powerChannelCurrentSource[r];
                // sRMS holds complex power: the real part gives watts, the imaginary part var, the
                // magnitude VA, and the angle, converted from radians, the power angle in degrees.
                row[COL_WATT] = new Double(dm.sRMS[r].getReal());
                row[COL_AMPS] = new Double(dm.iRMS[r]);
                row[COL_VA] = new Double(dm.sRMS[r].abs());
                row[COL_VAR] = new Double(dm.sRMS[r].getImaginary());
                // Power factor and angle are blanked when powerIsInsignificant reports the
                // channel's power as too small.
                row[COL_PF] = dm.powerIsInsignificant(r) ? null : new Double(dm.pfRMS[r]);
                row[COL_POWERANGLE] = dm.powerIsInsignificant(r) ? null : new Double(Math.toDegrees(dm.sRMS[r].getAngle()));
            }
        }

        Object[] totalRow = data[4];
        // The total label is rewritten on each call, even though it never changes.
        totalRow[COL_PHASE] = "  Ptotal";
        totalRow[COL_WATT] = new Double(dm.sRMSTotal.getReal());
        totalRow[COL_VAR] = new Double(dm.sRMSTotal.getImaginary());
        totalRow[COL_VA] = new Double(dm.sRMSTotal.abs());
        // Below 10.0 VA total, power factor and angle are blanked. 8.5 gives null, while exactly
        // 10.0 is shown because the test is strict.
        totalRow[COL_PF] = (dm.sRMSTotal.abs() < 10.0) ? null : new Double(dm.pfTotalRMS);
        totalRow[COL_POWERANGLE] = (dm.sRMSTotal.abs() < 10.0) ? null : new Double(Math.toDegrees(dm.sRMSTotal.getAngle()));
    }


    public int getRowCount() {
        return data.length;
    }

    public int getColumnCount() {
        return data[0].length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return data[rowIndex][columnIndex];
    }

    @Override
    public String getColumnName(int index) {
        // PowerMeterPanel also calls this to find columns by name when installing renderers.
        return colNames[index];
    }

}
