/*
 * Defines three period-navigation codes (0, 1, 2) passed as integers through getValue() to
 * StringParser.getChoosePeriod.
 */
package com.dorsazo.app.PageFragmentReceiptDetail;

public enum PeriodType {
    DO_NOTHING(0), GET_FORWARD_PERIOD(1), GET_BACKWARD_PERIOD(2);

    private int value;

    PeriodType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
