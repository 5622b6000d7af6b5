/*
 * Parses one map row into typed fields: storer, parameter, channel count, event flag and PQDIF
 * tags, with tag names resolved through pqdif_const. validate resets the state and runs one check
 * per field. Each failing check clears validated and appends a CRLF-terminated message to the text
 * that validate returns.
 */
package com.melvanix.pq.exporters.pqdif;

public class PqdifMapElement {
  private String parseMessage;
  public boolean validated = false;

  // Calculated Fields
  public int[] channelIndex = new int[8];

  // Storer Fields
  public String Storer;
  public String Parameter;
  public Integer Channels;
  public boolean IsEvent;

  // Conversion Fields
  public Integer tagPhaseID;
  public GUID tagQuantityTypeID;
  public Integer tagQuantityMeasuredID;
  public GUID tagValueTypeID;
  public Integer tagQuantityUnitsID;
  public GUID tagQuantityCharacteristicID;
  public GUID tagHintDefaultDisplayID;

  public GUID tagSettingPhysicalConnection;

  /**
   * Null and empty strings both count as missing.
   */
  public void checkRequired(String fieldName, Object value) {
    if (value == null || (value instanceof String && ((String) value).length() == 0)) {
      validated = false;
      parseMessage += "The field \"" + fieldName + "\" must have a value.\r\n";
    }
  }

  /**
   * Returns 0 on failure, so IsEvent becomes false and Channels is never null.
   */
  public Integer checkInteger(String fieldName, String value) {
    try {
      return new Integer(value);
    } catch (Exception ex) {
      validated = false;
      parseMessage += "The field \"" + fieldName + "\" must contain an integer value.\r\n";
      return new Integer("0");
    }
  }

  /**
   * An empty name gives null silently and leaves the missing case to checkRequired. A name that
   * resolves to anything other than a GUID gives null after its own message, so the checkRequired
   * that follows adds a second message.
   */
  public GUID checkGUID(String fieldName, String value) {
    if (value.length() == 0) {
      return null;
    }
    Object o = pqdif_const.getField(value);
    if (o instanceof GUID) {
      return (GUID) o;
    }
    validated = false;
    parseMessage += "Invalid value for the field \"" + fieldName + "\" (\"" + value + "\")\r\n";
    return null;
  }

  /**
   * Works like checkGUID but accepts only names that resolve to an Integer.
   */
  public Integer checkID(String fieldName, String value) {
    if (value.length() == 0) {
      return null;
    }
    Object o = pqdif_const.getField(value);
    if (o instanceof Integer) {
      return (Integer) o;
    }
    validated = false;
    parseMessage += "Invalid value for the field \"" + fieldName + "\" (\"" + value + "\")\r\n";
    return null;
  }

  public String validate(String[] fields) {
    this.parseMessage = "";
    validated = true;

    // Clears the results of any earlier validate call on this instance.
    for (int i = 0; i < channelIndex.length; i++) {
      channelIndex[i] = 0;
    }

    tagSettingPhysicalConnection = null;

    Storer = fields[0];
    checkRequired("Storer", Storer);

    Parameter = fields[1];
    checkRequired("Parameter", Parameter);

    Channels = checkInteger("Channels", fields[2]);
    checkRequired("Channels", Channels);

    IsEvent = (checkInteger("IsEvent", fields[3]).intValue() == 1);

    // The wildcard ID_PHASE_* leaves the phase unset and is exempt from the required check.
    if (fields[4].equals("ID_PHASE_*")) {
      tagPhaseID = null;
    } else {
      tagPhaseID = checkID("tagPhaseID", fields[4]);
      checkRequired("tagPhaseID", tagPhaseID);
    }

    tagQuantityTypeID = checkGUID("tagQuantityTypeID", fields[5]);
    checkRequired("tagQuantityTypeID", tagQuantityTypeID);

    tagQuantityMeasuredID = checkID("tagQuantityMeasuredID", fields[6]);
    checkRequired("tagQuantityMeasuredID", tagQuantityMeasuredID);

    tagValueTypeID = checkGUID("tagValueTypeID", fields[7]);
    checkRequired("tagValueTypeID", tagValueTypeID);

    tagQuantityUnitsID = checkID("tagQuantityUnitsID", fields[8]);
    checkRequired("tagQuantityUnitsID", tagQuantityUnitsID);

    tagQuantityCharacteristicID = checkGUID("tagQuantityCharacteristicID", fields[9]);
    checkRequired("tagQuantityCharacteristicID", tagQuantityCharacteristicID);

    return this.parseMessage;
  }
}
