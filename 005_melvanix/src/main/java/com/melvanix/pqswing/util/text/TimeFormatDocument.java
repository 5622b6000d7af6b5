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
 * Document that only accepts input matching a time format, inserts the
 * format's delimiters automatically and parses the time once the field is full.
 */
public class TimeFormatDocument extends PlainDocument {

	/**
	 * Transient and created lazily by getPropertyChange, so it is never serialised and is rebuilt
	 * on first use.
	 */
	protected transient PropertyChangeSupport propertyChange;
    private String  fieldFormat = new java.lang.String();
    private Date   fieldDate = new Date();

    public TimeFormatDocument() {
        this("HH:mm");
    }

    public TimeFormatDocument(String aFormat) {
        super();
        // Fires a fieldFormat event through setFormat before any caller can have registered a
        // listener.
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
     * the format character at its offset. Refused input is dropped without an exception.
     */
    public void insertString(int offset, String text, AttributeSet attr) throws BadLocationException {
        if (text == null) {
            return;
        }

        if (getFormat() == null || getFormat().length() == 0) {
            System.out.println("-- No format set.");
            return;
        }

        // Validate text varaibles
        // the most important thing here is to make sure that the user
        // doesn't try entering alpha characters in a numeric field.
        // Also we need to ensure that only valid ranges are allowed.

        if (offset >= getFormat().length()) {
            // The field is full once it is as long as the format, so input past that point is
            // ignored.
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

        // An empty string must not be passed, because charAt(0) throws on it.
        char enteredChar = text.charAt(0);
        char formatChar = getFormat().charAt(offset);

        // digits belong at letter positions of the format
        if (Character.isDigit(enteredChar) != Character.isLetter(formatChar)) {
            // A digit is allowed only at a letter of the format, and a non-digit only at a
            // delimiter. For example, a '7' at offset 2 of "HH:mm" is dropped.
            return;
        }

        // Format specific validation
        if (!Character.isLetterOrDigit(formatChar)) {
            // A delimiter typed at its position is not inserted. Only the automatic insertion
            // below adds delimiters.
            System.out.println("FORMAT CHAR: " + formatChar);
        }
        else {
            // Range checks run only for this exact pattern, ignoring case. Offsets 0-1 are hours
            // and 3-4 are minutes.
            if (getFormat().equalsIgnoreCase("HH:mm")) {
                // 24 hour clock HH:MM
                int charInt = Character.getNumericValue(enteredChar);
                String textString;
                switch (offset) {
                    case 0 :            // FIRST DIGIT OF HOUR
                        if (!(charInt >= 0 && charInt <= 2)) {
                            validated = false;
                        }
                        break;
                    case 1 :            // SECOND DIGIT OF HOUR
                        textString = getText(offset - 1, 1) + charInt;
                        // Combined with the digit before it. For example, '2' then '4' gives "24",
                        // which is refused, so hours stay within 00..23.
                        if (Integer.parseInt(textString) > 23) {
                            validated = false;
                        }
                        break;
                    case 3 :            // FIRST DIGIT OF MINUTE
                        if (!(charInt >= 0 && charInt <= 5)) {
                            validated = false;
                        }
                        break;
                    case 4 :            // SECOND DIGIT OF MINUTE
                        textString = getText(offset - 1, 1) + charInt;
                        // The minute's first digit is already limited to 0-5, so "59" is the
                        // highest value accepted.
                        if (Integer.parseInt(textString) > 59) {
                            validated = false;
                        }
                        break;
                    default :
                        break;
                }
            }

            if (validated) {
                super.insertString(offset, text, attr);

                // offset now points at the format position after the inserted character.
                ++offset;
                // this looks at the next character in the format,
                // if it is not a Letter or digit, assume it's a delimiter
                // and insert it into the field.
                // This allows the user to only enter digits in the format,
                // without having to type HH:MM
                if (offset < getFormat().length()) {
                    char nc;
                    nc = getFormat().charAt(offset);
                    if (!Character.isLetterOrDigit(nc)) {
                        // Added through super without validation. For example, after "12" a ':' is
                        // inserted at offset 2.
                        super.insertString(offset, "" + nc, attr);
                    }
                }
                else if (offset == getFormat().length()) {
                    // field is full: parse it into fieldDate
                    SimpleDateFormat sdf = new SimpleDateFormat(getFormat());
                    ParsePosition pos = new ParsePosition(0);
                    Date visited = null;

                    // The parsed Date holds only the time of day; its date part is the
                    // SimpleDateFormat default. On failure fieldDate is left unchanged and no
                    // event is fired.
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

        // If the removal offset is a delimiter in the format, the digit before it is removed too.
        // For example, backspace on "12:" removes ':' and then '2', leaving "1".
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
        // Keeps the old value for the event. The Date is stored as given, not copied.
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
