/*
 * Shared alignment codes and negative sizing sentinels; horizontal and vertical codes share
 * values, so LEFT equals TOP, RIGHT equals BOTTOM, and MIN_ALIGN to MAX_ALIGN spans 0 to 3.
 */
package com.melvanix.pqswing.util.swing;

public interface TableLayoutConstants {

   public static final int LEFT    = 0;
   public static final int TOP     = 0;
   public static final int CENTER  = 1;
   public static final int FULL    = 2;
   public static final int BOTTOM  = 3;
   public static final int RIGHT   = 3;

   public static final double FILL = -1.0;
   public static final double PREFERRED = -2.0;
   public static final double MINIMUM = -3.0;

   public static final int MIN_ALIGN = LEFT;
   public static final int MAX_ALIGN = BOTTOM;
}
