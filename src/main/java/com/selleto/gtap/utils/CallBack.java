/*
 * Declares one callback that takes any number of arguments and returns a boolean.
 */
package com.selleto.gtap.utils;

public interface CallBack {
  boolean execute(Object... obj) throws RuntimeException;
}
