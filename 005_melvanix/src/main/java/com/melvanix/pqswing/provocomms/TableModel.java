/*
 * Backs a fixed three-row grid of voltage readings: column 0 labels each row, columns 1 to 3 hold
 * the three phases and column 4 the unit. recalc overwrites the phase cells from a
 * ProvoCommsSession but sends no table-change event itself.
 */
package com.melvanix.pqswing.provocomms;

import com.melvanix.recorders.provo2.ProvoCommsSession;

import javax.swing.table.AbstractTableModel;

class TableModel extends AbstractTableModel {
    public static final int COL_PHASEA = 1;
    public static final int COL_PHASEB = 2;
    public static final int COL_PHASEC = 3;

    public static final int COL_UNIT = 4;

    private String[] colNames = {"", "Phase 1", "Phase 2", "Phase 3", "Unit"};
    private Object[][] data = {
            {" Voltage", null, null, null, " Vrms"},
            {" ", null, null, null, " % of Vdeclared"},
            {" Phase Unbalance", null, null, null, " %"}
    };

    public void recalc(ProvoCommsSession commsSession) {
        data[0][1] = new Double(commsSession.contents.status.vRms[0]);
        data[0][2] = new Double(commsSession.contents.status.vRms[1]);
        data[0][3] = new Double(commsSession.contents.status.vRms[2]);

        data[1][1] = new Double(commsSession.getVoltageAsPercentageMeterReading()[0]);
        data[1][2] = new Double(commsSession.getVoltageAsPercentageMeterReading()[1]);
        data[1][3] = new Double(commsSession.getVoltageAsPercentageMeterReading()[2]);

        // Phase unbalance is a single value, so only the phase-1 column is filled and the other
        // two cells of this row stay null.
        data[2][1] = new Double(commsSession.getPhaseUnbalance());
    }

    public int getRowCount() {
        return data.length;
    }

    public int getColumnCount() {
        // The first row has five cells, matching the five column names.
        return data[0].length;
    }

    public Object getValueAt(int row, int column) {
        return data[row][column];
    }

    @Override
    public String getColumnName(int column) {
        return colNames[column];
    }
}
