/*
 * Groups four public string fields that start out empty.
 */
package com.sonyericsson.kx;

public final class TextEntry {

    public String name = "";
    public String description = "";
    public String url = "";
    public String magic = "";
}
