/*
 * Mutable box around a single package-visible int value, passed where a changeable count is
 * needed.
 */
package com.sonyericsson.kx;

public final class Counter
{
  int value;
}
