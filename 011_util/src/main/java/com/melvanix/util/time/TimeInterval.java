/*
 * Exposes a time span's start and end Dates; nothing here enforces their order.
 */
package com.melvanix.util.time;

import java.util.Date;

public interface TimeInterval
{
  Date getStartDate();

  Date getEndDate();

}
