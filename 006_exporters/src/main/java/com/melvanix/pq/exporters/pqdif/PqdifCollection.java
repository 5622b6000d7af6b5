/*
 * Keeps an ordered list of tagged values and writes it either as an indented text tree or as a
 * binary block through a PqdifWriter, recursing into nested collections in both forms. In the
 * binary form every element gets a 28-byte header entry. Values not embedded in that entry go into
 * a per-instance buffer that is appended after all headers, and each header points at its value by
 * offset and size. A child collection writes into its parent's buffer with the parent's running
 * offset, so all offsets share one base.
 */
package com.melvanix.pq.exporters.pqdif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.LinkedList;

public class PqdifCollection {
  private LinkedList<PqdifCollectionElement> data = new LinkedList<PqdifCollectionElement>();

  public void add(GUID elementTag, Object elementValue) {
    this.data.add(new PqdifCollectionElement(elementTag, elementValue));
  }

  public void add(GUID elementTag, int elementValue) {
    this.add(elementTag, new Integer(elementValue));
  }

  /**
   * Replaces only the value of the first element with this tag, and its type fields stay as they
   * were computed on add. Adds a new element when no element matches.
   */
  public void set(GUID elementTag, Object elementValue) {
    if (this.get(elementTag) != null) {
      this.get(elementTag).value = elementValue;
    } else {
      this.add(elementTag, elementValue);
    }
  }

  public void set(GUID elementTag, int elementValue) {
    if (this.get(elementTag) != null) {
      this.get(elementTag).value = new Integer(elementValue);
    } else {
      this.add(elementTag, elementValue);
    }
  }

  public PqdifCollectionElement get(int i) {
    return this.data.get(i);
  }

  /**
   * Linear search by GUID equality that returns the first match, or null when no element has the
   * tag.
   */
  public PqdifCollectionElement get(GUID tag) {
    for (int i = 0; i < this.data.size(); i++) {
      if (this.get(i).tag.equals(tag)){
        return this.get(i);
      }
    }
    return null;
  }

  public int size() {
    return this.data.size();
  }

  /**
   * A nested collection gets a '+-' line, and its children are indented one step deeper with the
   * level raised by one. Each collection ends with a padding line closed by '-'.
   */
  public void write(Writer out, String padding, int level) throws IOException {
    for (int e = 0; e < this.size(); e++) {
      Object value = this.get(e).value;
      GUID tag = this.get(e).tag;

      if (value instanceof PqdifCollection) {
        out.write(padding + "+- " + pqdif_const.getNameGUID(tag) + " (level " + level + ")\r\n");
        ((PqdifCollection) value).write(out, padding + "|   ", level + 1);
      } else if (value instanceof GUID) {
        out.write(padding + "|- " + pqdif_const.getNameGUID(tag) + " = " + pqdif_const.getNameGUID((GUID) value) + "\r\n");
      } else if (value instanceof String) {
        out.write(padding + "|- " + pqdif_const.getNameGUID(tag) + " = " + "\"" + value + "\"\r\n");
      } else if ((value instanceof Integer) && (pqdif_const.getNameIntegerID(tag, (Integer) value) != null)){
        out.write(padding + "|- " + pqdif_const.getNameGUID(tag) + " = " + pqdif_const.getNameIntegerID(tag, ((Integer) value).intValue()) + "\r\n");
      } else if (value instanceof double[]) {
        out.write(padding + "|- " + pqdif_const.getNameGUID(tag) + " [" + Array.getLength(value) + "] = " + "{");
        for (int i = 0; i < Array.getLength(value); i++) {
          if (i > 0)
            out.write(", ");
          out.write("" + Array.getDouble(value, i));
          // Stops after the eleventh value when more remain, e.g. a 20-element array prints
          // indices 0 to 10 and then ',..'.
          if (i == 10 && i != Array.getLength(value)-1) {
            out.write(",..");
            break;
          }
        }
        out.write("}\r\n");
      } else if (value instanceof long[] || value instanceof int[]) {
        out.write(padding + "|- " + pqdif_const.getNameGUID(tag) + " [" + Array.getLength(value) + "] = " + "{");
        for (int i = 0; i < Array.getLength(value); i++) {
          if (i > 0)
            out.write(", ");
          out.write("" + Array.getLong(value, i));
          if (i == 10 && i != Array.getLength(value)-1) {
            out.write(",..");
            break;
          }
        }
        out.write("}\r\n");
      } else {
        out.write(padding + "|- " + pqdif_const.getNameGUID(tag) + " = " + value + "\r\n");
      }
    }
    out.write(padding + "-\r\n");
    out.flush();
  }

  private ByteArrayOutputStream bufferData = new ByteArrayOutputStream();

  /**
   * Offsets in the header entries are relative to the same base as offset, and PqdifRecord passes
   * 0.
   */
  public void write(PqdifWriter writer, OutputStream out, final int offset) throws IOException {
    this.bufferData.reset();
    final int elements = this.data.size();
    // A 4-byte count comes first, then the header entries. For three elements at offset 0, the
    // first data offset is 4 + 3 × 28 = 88.
    int offsetData = offset + elements * 28 + 4;

    writer.writeINT4(out, elements);

    for (PqdifCollectionElement e : this.data) {
      writer.writeGUID(out, e.tag);
      writer.writeINT1(out, e.typeElement);
      writer.writeINT1(out, e.typePhysical);
      writer.writeBOOL1(out, e.isEmbedded);
      writer.writeINT1(out, 0);

      // Embedded values fill the 8-byte slot in place, and 4-byte values are followed by a zero
      // INT4.
      if (e.isEmbedded) {
        switch (e.typePhysical) {
          case 3: // Boolean
            writer.writeBOOL4(out, (Boolean) e.value);
            writer.writeINT4(out, 0);
            break;
          case 32: // Integer
            writer.writeINT4(out, (Integer) e.value);
            writer.writeINT4(out, 0);
            break;
          case 40: // REAL4
            writer.writeREAL4(out, (Double) e.value);
            writer.writeINT4(out, 0);
            break;
          case 41: // REAL8
            writer.writeREAL8(out, (Double) e.value);
            break;
          default:
            break;
        }
      } else {
        int dSize = bufferData.size();
        switch (e.typePhysical) {
          // The child writes into this buffer at offsetData, so its own pointers continue from the
          // same base.
          case 0: // collection
            if (e.value instanceof PqdifCollection) {
              ((PqdifCollection) e.value).write(writer, this.bufferData, offsetData);
            }
            break;

          case 10: { // string
            String s = (String) e.value;
            // Adds one for a terminating zero and rounds up to a multiple of 4, so "abc" gives 4
            // and "abcd" gives 8. The loop below pads from the end of the text to len with zero
            // bytes.
            int len = s.length() + 1;
            while (len % 4 != 0) {
              len++;
            }

            writer.writeINT4(this.bufferData, len);
            writer.writeCHAR1(this.bufferData, s);
            for (int c = s.length(); c < len; c++) {
              writer.writeINT1(this.bufferData, 0);
            }
          }
          break;

          case 32: { // int array
            int iLength = Array.getLength(e.value);
            writer.writeINT4(this.bufferData, iLength);
            for (int i = 0; i < iLength; i++) {
              int iValue = Array.getInt(e.value, i);
              writer.writeINT4(this.bufferData, iValue);
            }
            System.runFinalization();
          }
          break;

          case 41: { // double array
            int dLength = Array.getLength(e.value);
            writer.writeINT4(this.bufferData, dLength);
            for (int i = 0; i < dLength; i++) {
              double dValue = Array.getDouble(e.value, i);
              writer.writeREAL8(this.bufferData, dValue);
            }
            System.runFinalization();
          }
          break;

          case 50: // timestamp
            writer.writeTIMESTAMP(this.bufferData, (Date) e.value);
            break;

          case 60: // GUID
            writer.writeGUID(this.bufferData, (GUID) e.value);
            break;
          default:
            break;
        }
        dSize = bufferData.size() - dSize;
        // The value slot holds the data offset and the byte length, and the offset then advances
        // so the next value follows directly.
        writer.writeINT4(out, offsetData);
        writer.writeINT4(out, dSize);
        offsetData += dSize;
      }
      e = null;
    }
    // The buffered values follow the headers, matching the offsets already written.
    this.bufferData.writeTo(out);
  }
}
