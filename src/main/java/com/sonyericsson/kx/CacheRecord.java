package com.sonyericsson.kx;

/**
 * Plain holder for one cached entry; data stays null until filled.
 */
public final class CacheRecord 
{
	public String key;
	public String value;
	public String name;
	public byte data[] = null;
  
	public CacheRecord()
	{
	}
}
