package com.melvanix.pqswing.vectocomms;

import com.melvanix.pqswing.util.swing.SimpleTableModel;
import com.melvanix.recorders.vecto1.VectoCommsSession;

/**
 * One row per phase. Column 0 holds the phase number, the others the readings. Value cells
 * return null until recalc runs.
 */
class TableModel extends SimpleTableModel {

    /**
     * The "\n" splits headers for the multiline header renderer. VMeterPanel also uses these names
     * to find columns, so they must stay unique.
     */
    TableModel() {
        super(new Object[][] {
                {new Double(1), null, null, null, null, null},
                {new Double(2), null, null, null, null, null},
                {new Double(3), null, null, null, null, null}
        }, new String[] {"Phase", "Vrms\n(Primary)", "Vrms\n(Secondary)", "Vrms\n(% of Vdec)",
                "Vangle\n(degrees)", "VTHD\n(%)"});
    }

    /**
     * Only overwrites the array and fires no table change event.
     */
    public void recalc(VectoCommsSession commsSession) {
        for (int p = 0; p < tableData.length; p++) {
            tableData[p][1] = new Double(commsSession.status.vRmsPrimary[p]);
            tableData[p][2] = new Double(commsSession.status.vRms[p]);
            tableData[p][3] = new Double(commsSession.status.vRmsPercentageOfDeclared[p]);
            tableData[p][4] = new Double(commsSession.status.vAngleRelative[p]);
            tableData[p][5] = new Double(commsSession.status.vTHD[p]);
        }
    }

    /**
     * Columns without their own renderer show numbers through the table's number renderer.
     */
    @Override
    public Class<?> getColumnClass(int column) {
        return Double.class;
    }
}
