/*
 * Unchecked Error carrying a message, which getMessage returns unchanged.
 */
package com.selbelio;

public class Trap extends Error{
  public Trap(String message) {
    super(message);
  }
  
  @Override
  public String getMessage() {
    return super.getMessage();
  }
}
