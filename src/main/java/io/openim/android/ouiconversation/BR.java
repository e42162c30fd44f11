package io.openim.android.ouiconversation;

/**
 * Binding variable ids; _all is 0, the id meaning every variable.
 */
public class BR {
  public static final int _all = 0;

  public static final int ChatVM = 1;

  public static final int ContactVM = 2;

  public static final int GroupVM = 3;

  public static final int LoginVM = 4;

  public static final int MainVM = 5;

  public static final int SearchVM = 6;

  public static final int cLv = 7;

  public static final int searchVM = 8;

  public static final int user = 9;
}
