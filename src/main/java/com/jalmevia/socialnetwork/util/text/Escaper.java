package com.jalmevia.socialnetwork.util.text;

/**
 * An Escaper escapes specific text to let them be used more generally. For example one might escape
 * special HTML characters so that a user entered string can be inserted into HTML.
 */
public interface Escaper {

  /**
   * Escapes the given string.
   *
   * @param string the text to escape
   * @return the escaped text
   */
  String escape(String string);

  /**
   * Provides a mechanism for using an EscapingAppendable, where every appended char sequence will be escaped.
   *
   * @param dest The appendable to write our output to.
   * @return an Appendable that will escape all text appended to it.
   */
  Appendable escape(Appendable dest);

}
