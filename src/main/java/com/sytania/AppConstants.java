/*
 * Holds shared constants: the application version, the names of application events, and plain
 * numeric values grouped by prefix as counts, rates, sizes, codes and indexes. The class cannot be
 * instantiated and has no behaviour, so changing a value changes it everywhere the constant is
 * read.
 */
package com.sytania;

/**
 * Application-wide constants.
 */
public final class AppConstants {

  /**
   * Launcher returns this string as the application name.
   */
  public final static String VERSION = "0.12"; // app version

  /**
   * Event names are plain string keys. Any code that listens for an event must use exactly the
   * same text.
   */
  public final static String EVENT_UNEXPECTED_ERROR = "UNEXPECTED_ERROR";

  public final static String EVENT_GAME_RESULT_CHANGED = "GAME_RESULT_CHANGED";

  public final static String EVENT_GAME_MOVE_READY = "GAME_MOVE_READY";

  public final static String EVENT_GAME_RESIGN = "GAME_RESIGN";

  public final static String EVENT_GAME_DRAW_AGREED = "GAME_DRAW_AGREED";

  public final static String EVENT_END_GAME_SAVE_FAILED = "END_GAME_SAVE_FAILED";

  public final static String EVENT_TRAINING_ACTIVITY = "TRAINING_ACTIVITY";

  public final static String EVENT_GAME_CLOSED_ON_ERROR = "GAME_CLOSED_ON_ERROR";

  /**
   * The two electronic board events, one for a new position and one for a command given on a
   * square.
   */
  public final static String EVENT_EBOARD_CHANGE_POSITION = "EBOARD_CHANGE_POSITION";

  public final static String EVENT_EBOARD_COMMAND = "EBOARD_COMMAND";

  /**
   * Counts named after their values. The name already gives the value, so renaming follows any
   * change of number.
   */
  public final static int COUNT_3 = 3;
  public final static int COUNT_6 = 6;
  public final static int COUNT_20 = 20;

  public final static int COUNT_10 = 10;

  /**
   * Rates and the factor are doubles, unlike the int constants around them.
   */
  public final static double RATE_0_07 = 0.07;

  public final static int SIZE_800 = 800;

  public final static double RATE_0_01 = 0.01;

  public final static double FACTOR_1_92 = 1.92;

  /**
   * Codes named after their values. Some of them are grouped in the two arrays below.
   */
  public final static int CODE_1 = 1;
  public final static int CODE_2 = 2;
  public final static int CODE_3 = 3;
  public final static int CODE_4 = 4;
  public final static int CODE_5 = 5;
  public final static int CODE_6 = 6;
  public final static int CODE_7 = 7;
  public final static int CODE_10 = 10;
  public final static int CODE_14 = 14;
  public final static int CODE_15 = 15;
  public final static int CODE_16 = 16;
  public final static int CODE_17 = 17;
  public final static int CODE_18 = 18;
  public final static int CODE_19 = 19;
  
  public final static int CODE_13 = 13;
  public final static int CODE_22 = 22;
  public final static int CODE_23 = 23;
  public final static int CODE_26 = 26;
  public final static int CODE_27 = 27;
  public final static int CODE_32 = 32;
  public final static int CODE_33 = 33;
  public final static int CODE_36 = 36;
  public final static int CODE_37 = 37;
  public final static int CODE_40 = 40;
  public final static int CODE_41 = 41;
  public final static int CODE_44 = 44;
  public final static int CODE_45 = 45;
  public final static int CODE_132 = 132;
  public final static int CODE_133 = 133;
  public final static int CODE_138 = 138;
  public final static int CODE_139 = 139;
  public final static int CODE_222 = 222;
  public final static int CODE_223 = 223;
  public final static int CODE_224 = 224;
  public final static int CODE_225 = 225;
  public final static int CODE_226 = 226;
  public final static int CODE_227 = 227;
  public final static int CODE_228 = 228;
  public final static int CODE_229 = 229;
  public final static int CODE_237 = 237;
  public final static int CODE_238 = 238;

  /**
   * Six codes in ascending order, from CODE_1 to CODE_6.
   */
  public static final int[] CODES_SET_1 = { CODE_1, CODE_2, CODE_3, CODE_4, CODE_5, CODE_6 };

  /**
   * Seven codes in ascending order: CODE_10 followed by CODE_14 to CODE_19.
   */
  public static final int[] CODES_SET_2 =
      { CODE_10, CODE_14, CODE_15, CODE_16, CODE_17, CODE_18, CODE_19 };

  /**
   * Indexes 0 to 24, each equal to its suffix.
   */
  public final static int INDEX_0 = 0;
  public final static int INDEX_1 = 1;
  public final static int INDEX_2 = 2;
  public final static int INDEX_3 = 3;
  public final static int INDEX_4 = 4;
  public final static int INDEX_5 = 5;
  public final static int INDEX_6 = 6;
  public final static int INDEX_7 = 7;
  public final static int INDEX_8 = 8;
  public final static int INDEX_9 = 9;
  public final static int INDEX_10 = 10;
  public final static int INDEX_11 = 11;
  public final static int INDEX_12 = 12;
  public final static int INDEX_13 = 13;
  public final static int INDEX_14 = 14;
  public final static int INDEX_15 = 15;
  public final static int INDEX_16 = 16;
  public final static int INDEX_17 = 17;
  public final static int INDEX_18 = 18;
  public final static int INDEX_19 = 19;
  public final static int INDEX_20 = 20;
  public final static int INDEX_21 = 21;
  public final static int INDEX_22 = 22;
  public final static int INDEX_23 = 23;
  public final static int INDEX_24 = 24;

  /**
   * Holds the same value as INDEX_23, so the two cannot be told apart at run time.
   */
  public final static int INDEX_23_ALT = 23;


  /**
   * Sizes named after their values.
   */
  public final static int SIZE_1100 = 1100;
  public final static int SIZE_720 = 720;

  public final static int SIZE_75 = 75;
  public final static int SIZE_500 = 500;
  public final static int SIZE_1000 = 1000;

  /**
   * Holds the same value as COUNT_6.
   */
  public final static int COUNT_6_ALT = 6;

  /**
   * The private constructor prevents instances.
   */
  private AppConstants() {
  }
}
