package com.melvanix.pqswing.util.text;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that only accepts input matching a date format, inserts the
 * format's delimiters automatically and parses the date once the field is full.
 */
public class DateFormatDocument extends PlainDocument {

	/**
	 * Transient and created lazily by getPropertyChange, so the listener list is never serialised
	 * and is rebuilt on first use after deserialisation.
	 */
	protected transient PropertyChangeSupport propertyChange;
    private String  fieldFormat = new java.lang.String();
    private Date   fieldDate = new Date();

    public DateFormatDocument() {
        this("yyyy/MM/dd");
    }

    public DateFormatDocument(String aFormat) {
        super();
        // Goes through setFormat, so a fieldFormat event is fired before any caller can have added
        // a listener.
        setFormat(aFormat);
    }
    /** 
     * Access method for the fieldDate property.
     * @return   the current value of the fieldDate property
     */
    public Date getDate() {
        return fieldDate;
    }
    /** 
     * Access method for the fieldFormat property.
     * @return   the current value of the fieldFormat property
     */
    public String getFormat() {
        return fieldFormat;
    }

    /**
     * Text longer than one character is inserted one character at a time, each checked against
     * the format character at its offset. Refused input is dropped silently, with no exception.
     */
    public void insertString(int offset, String text, AttributeSet attr) throws BadLocationException {
        if (text == null) {
            return;
        }

        if (getFormat() == null || getFormat().length() == 0) {
            System.out.println("-- No format set.");
            // With no format nothing can be checked, so every insert is ignored.
            return;
        }

        // Validate text varaibles
        // the most important thing here is to make sure that the user
        // doesn't try entering alpha characters in a numeric field.
        // Also we need to ensure that only valid ranges are allowed.

        if (offset >= getFormat().length()) {
            // Once the field holds as many characters as the format, further input is ignored.
            return;
        }

        if (text.length() > 1) {
            for (int i = 0; i < text.length(); i++) {
                int before = getLength();
                insertString(offset, text.substring(i, i + 1), attr);
                offset += getLength() - before;
            }
            return;
        }

        boolean validated = true;

        // Callers must not pass an empty string, because charAt(0) throws on it.
        char enteredChar = text.charAt(0);
        char formatChar = getFormat().charAt(offset);

        // determine that the entered character is valid:
        // digits belong at letter positions of the format
        if (Character.isDigit(enteredChar) != Character.isLetter(formatChar)) {
            // A digit is accepted only where the format has a letter, and a non-digit only where
            // it has a delimiter. For example, with "yyyy/mm/dd" a '5' at offset 4 is dropped
            // here.
            return;
        }

        // Format specific validation
        if (!Character.isLetterOrDigit(formatChar)) {
            // A delimiter typed at a delimiter position is not inserted. Delimiters get into the
            // text only through the automatic insertion below.
            System.out.println("FORMAT CHAR: " + formatChar);
        }
        else {
            // Range checks apply only to this exact pattern, ignoring case. Any other format gets
            // only the digit/delimiter test. Offsets are positions in "yyyy/mm/dd": 0-3 year, 5-6
            // month, 8-9 day.
            if (getFormat().equalsIgnoreCase("yyyy/mm/dd")) {
                // Gregorian format YYYY/MM/DD
                int charInt = Character.getNumericValue(enteredChar);
                String textString;
                switch (offset) {
                    case 0 :            // FIRST DIGIT OF YEAR
                        if (!(charInt >= 0 && charInt <= 3)) {
                            validated = false;
                        }
                        break;
                    case 1 :            // SECOND DIGIT OF YEAR
                        textString = getText(offset - 1, 1) + charInt;
                        int intString = Integer.parseInt(textString);
                        if (intString < 19 || intString == 0) {
                            validated = false;
                        }
                        break;
                    case 5 :            // FIRST DIGIT OF MONTH
                        if (!(charInt >= 0 && charInt <= 1)) {
                            validated = false;
                        }
                        break;
                    case 6 :            // SECOND DIGIT OF MONTH
                        // The second digit is checked together with the digit already at offset -
                        // 1. For example, '1' then '3' gives "13", which is refused as a month
                        // over 12.
                        textString = getText(offset - 1, 1) + charInt;
                        if (Integer.parseInt(textString) > 12 || Integer.parseInt(textString) == 0) {
                            validated = false;
                        }
                        break;
                    case 8 :            // FIRST DIGIT OF DAY
                        if (!(charInt >= 0 && charInt <= 3)) {
                            validated = false;
                        }
                        break;
                    case 9 :            // SECOND DIGIT OF DAY
                        textString = getText(offset - 1, 1) + charInt;
                        // Only 01..31 is enforced here, whatever the month.
                        if (Integer.parseInt(textString) > 31 || Integer.parseInt(textString) == 0) {
                            validated = false;
                        }
                        break;
                    default :
                        break;
                }
            }

            if (validated) {
                super.insertString(offset, text, attr);

                // offset now points at the format position after the character just inserted.
                ++offset;
                // this looks at the next character in the format,
                // if it is not a Letter or digit, assume it's a delimiter
                // and insert it into the field.
                // This allows the user to only enter digits in the format,
                // without having to type YYYY/MM/DD.
                if (offset < getFormat().length()) {
                    char nc;
                    nc = getFormat().charAt(offset);
                    if (!Character.isLetterOrDigit(nc)) {
                        // Inserted through super, so it skips the checks above. For example, after
                        // the fourth year digit a '/' is added at offset 4.
                        super.insertString(offset, "" + nc, attr);
                    }
                }
                else if (offset == getFormat().length()) {
                    // field is full: parse it into fieldDate
                    SimpleDateFormat sdf = new SimpleDateFormat(getFormat());
                    ParsePosition pos = new ParsePosition(0);
                    Date visited = null;

                    // On a parse failure fieldDate keeps its previous value and no event is fired.
                    if ((visited = sdf.parse(getText(0, offset), pos)) == null) {
                        return;
                    }
                    setDate(visited);
                }
            }
        }
    }

    public void remove(int offset, int len) throws BadLocationException {
        if (getFormat() == null || getFormat().length() == 0) {
            System.out.println("-- No format set.");
            return;
        }

        // Removes first, then looks at the format at the removal offset. If that position is a
        // delimiter, the digit before it goes as well. For example, backspace on "1234/" removes
        // the '/' at 4 and then the '4' at 3, leaving "123".
        super.remove(offset, len);

        // charAt needs the format to be longer than offset.
        if (offset < getFormat().length()) {
            char bChar = getFormat().charAt(offset);

            if (!Character.isLetterOrDigit(bChar)) { // backup one and delete another
                --offset;
                super.remove(offset, 1);
            }
        }
    }
    /** 
     * Access method for the fieldDate property.
     * @param   newValue   New value of the fieldDate property.
     */
    public void setDate(Date newValue) {
        // The old value is kept so listeners get both values. The Date is stored as passed, with
        // no copy made here.
        Date temp = fieldDate;
        fieldDate = newValue;
        firePropertyChange("fieldDate", temp, newValue);
    }
    /** 
     * Access method for the fieldFormat property.
     * @param   newValue   New value of the fieldFormat property.
     */
    public void setFormat(java.lang.String newValue) {
        java.lang.String temp = fieldFormat;
        fieldFormat = newValue;
        firePropertyChange("fieldFormat", temp, newValue);
    }
    /** 
     * Report a bound property update to any registered listeners. 
     * No event is fired if old and new are equal and non-null.
     * @param propertyName   The name of the property that was changed.
     * @param oldValue  The old value of the property.
     * @param newValue  The new value of the property.
     */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        getPropertyChange().firePropertyChange(propertyName, oldValue, newValue);
    }
    /** 
     * Returns an instance of PropertyChangeSupport class.
     */
    protected PropertyChangeSupport getPropertyChange() {
        if (propertyChange == null) {
            propertyChange = new PropertyChangeSupport(this);
        }
        return propertyChange;
    }
    /** 
     * Add a PropertyChangeListener to the listener list.
     * @param listener The listener to add.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChange().addPropertyChangeListener(listener);
    }
}
