/*
 * Holds a 128-bit identifier as one 32-bit part, two 16-bit parts and eight byte-sized parts,
 * filled at random or from explicit values. toString renders the braced, dash-separated hex form,
 * and equality and hashing both use that string with letter case ignored, so instances with the
 * same parts are equal and hash alike.
 */
package com.melvanix.pq.exporters.pqdif;

import java.util.Random;

public class GUID {
  public int data1;
  public int data2;
  public int data3;
  public short[] data4 = new short[8];

  public GUID() {
    // data1 takes the low 32 bits of a random long, data2 and data3 get 0 to 65535, and each data4
    // entry gets 0 to 255.
    Random rnd = new Random();
    this.data1 = (int) rnd.nextLong();
    this.data2 = rnd.nextInt(0x10000);
    this.data3 = rnd.nextInt(0x10000);
    for (int i = 0; i < this.data4.length; i++) {
      this.data4[i] = (short) rnd.nextInt(256);
    }
  }

  /**
   * Values are stored without range checks, and the data4 arguments are narrowed to short.
   */
  public GUID(int d1, int d2, int d3, int d4_0, int d4_1, int d4_2, int d4_3, int d4_4, int d4_5, int d4_6, int d4_7) {
    this.data1 = d1;
    this.data2 = d2;
    this.data3 = d3;
    this.data4[0] = (short)d4_0;
    this.data4[1] = (short)d4_1;
    this.data4[2] = (short)d4_2;
    this.data4[3] = (short)d4_3;
    this.data4[4] = (short)d4_4;
    this.data4[5] = (short)d4_5;
    this.data4[6] = (short)d4_6;
    this.data4[7] = (short)d4_7;
  }

  /**
   * Left-pads with zeros up to len but never truncates, e.g. "ab" with len 4 gives "00ab".
   */
  private String pad(String str, int len) {
    while (str.length() < len) {
      str = "0" + str;
    }
    return str;
  }

  @Override
  public String toString() {
    return ("{"
            + pad(Integer.toHexString(this.data1), 8)
            + "-"
            + pad(Integer.toHexString(this.data2), 4)
            + "-"
            + pad(Integer.toHexString(this.data3), 4)
            + "-"
            + pad(Integer.toHexString(this.data4[0]), 2)
            + pad(Integer.toHexString(this.data4[1]), 2)
            + "-"
            + pad(Integer.toHexString(this.data4[2]), 2)
            + pad(Integer.toHexString(this.data4[3]), 2)
            + pad(Integer.toHexString(this.data4[4]), 2)
            + pad(Integer.toHexString(this.data4[5]), 2)
            + pad(Integer.toHexString(this.data4[6]), 2)
            + pad(Integer.toHexString(this.data4[7]), 2) + "}");
  }

  /**
   * Matches only the full braced, dashed form, in any letter case.
   */
  public boolean equals(String guid) {
    return (this.toString().compareToIgnoreCase(guid) == 0);
  }

  public boolean equals(GUID guid) {
    return (this.toString().compareToIgnoreCase(guid.toString()) == 0);
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof GUID) && equals((GUID) obj);
  }

  @Override
  public int hashCode() {
    // Lower-casing keeps the hash consistent with the case-insensitive equals.
    return this.toString().toLowerCase().hashCode();
  }

}
