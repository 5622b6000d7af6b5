/*
 * Wraps one tagged value. From the value's runtime type it picks an element kind (1 collection, 2
 * scalar, 3 array), a physical type code and whether the value is embedded in its header slot, and
 * PqdifCollection.write uses these to choose the encoding.
 */
package com.melvanix.pq.exporters.pqdif;

import java.util.Date;

public class PqdifCollectionElement {
  public GUID tag;
  public Object value;
  public int typeElement;
  public int typePhysical;
  public boolean isEmbedded;

  /**
   * A null value or a value of any other type leaves all three type fields at 0 and false.
   */
  public PqdifCollectionElement(GUID elementTag, Object elementValue) {
    this.tag = elementTag;
    this.value = elementValue;

    // Element types: 1 = collection, 2 = scalar, 3 = array
    if (elementValue instanceof GUID) {
      this.typeElement = 2;
      this.typePhysical = 60;
      this.isEmbedded = false;
    } else if (elementValue instanceof Integer) {
      this.typeElement = 2;
      this.typePhysical = 32;
      this.isEmbedded = true;
    } else if (elementValue instanceof Boolean) {
      this.typeElement = 2;
      this.typePhysical = 3;
      this.isEmbedded = true;
    } else if (elementValue instanceof Double) {
      this.typeElement = 2;
      this.typePhysical = 41;
      this.isEmbedded = true;
    } else if (elementValue instanceof String) {
      // Strings count as character arrays and are stored outside the header.
      this.typeElement = 3;
      this.typePhysical = 10;
      this.isEmbedded = false;
    } else if (elementValue instanceof Date) {
      this.typeElement = 2;
      this.typePhysical = 50;
      this.isEmbedded = false;
    } else if (elementValue instanceof int[]) {
      this.typeElement = 3;
      this.typePhysical = 32;
      this.isEmbedded = false;
    } else if (elementValue instanceof double[]) {
      this.typeElement = 3;
      this.typePhysical = 41;
      this.isEmbedded = false;
    } else if (elementValue instanceof PqdifCollection) {
      this.typeElement = 1;
      this.typePhysical = 0;
      this.isEmbedded = false;
    }
  }
}
