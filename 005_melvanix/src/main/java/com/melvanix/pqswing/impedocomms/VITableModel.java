/*
 * Table model for the meter table: four fixed rows, one per phase, and seven columns whose indices
 * are named by the COL_ constants. recalc copies one RealtimeMeterFacade snapshot into the cells
 * but fires no event, so the caller must fire a table change afterwards.
 */
package com.melvanix.pqswing.impedocomms;

import com.melvanix.recorders.impedo1.RealtimeMeterFacade;

import javax.swing.table.AbstractTableModel;

public class VITableModel extends AbstractTableModel {
    /**
     * Value cells stay null until the first recalc. The column count is taken from this first row,
     * so its length must match colNames (7).
     */
    private Object[][] data = new Object[][] {
        {"  1",null,null,null,null,null,null},
        {"  2",null,null,null,null,null,null},
        {"  3",null,null,null,null,null,null},
        {"  4",null,null,null,null,null,null}
    };
    public static final int COL_PHASE = 0;
    public static final int COL_VPERC = 1;
    public static final int COL_VOLT = 2;
    public static final int COL_VANGLE = 3;
    public static final int COL_I = 4;
    public static final int COL_IANGLE = 5;
    public static final int COL_ILAG = 6;
    private String[] colNames = new String[] {"Phase", "Vrms\n(% of Vdec)", "   Vrms\n(Volt)", " Vangle\n(degrees)",
                                    "  Irms\n(Ampere)", "Iangle\n(degrees)", "Current Lag\n(degrees)"};

    public VITableModel() {
         super();
     }

     public void recalc(RealtimeMeterFacade realtimeFacade) {
         for (int i = 0; i < 4; i++) {
             // Row label gets " (derived)" when the facade marks that phase's current as derived,
             // e.g. "   2 (derived)".
             data[i][0] = "   " + (i+1) + (realtimeFacade.currentIsDerived(i) ? " (derived)" : "");
             data[i][2] = new Double(realtimeFacade.vRMS[i]);
             data[i][1] = new Double(realtimeFacade.vAsRatio[i]);
             data[i][4] = new Double(realtimeFacade.iRMS[i]);
             // An angle cell is set to null instead of a number when its quantity is
             // insignificant.
             data[i][3] = realtimeFacade.voltageIsInsignificant(i) ? null : new Double(realtimeFacade.vAngleRelative[i]);
             data[i][5] = realtimeFacade.currentIsInsignificant(i) ? null : new Double(realtimeFacade.iAngleRelative[i]);
             // Lag is null when either voltage or current is insignificant, unlike the
             // single-quantity checks above.
             data[i][6] = realtimeFacade.currentIsInsignificant(i) || realtimeFacade.voltageIsInsignificant(i) ? null : new Double(realtimeFacade.iLagAngle[i]);
         }
     }

    public int getRowCount() {
        return data.length;
    }

    public int getColumnCount() {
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
