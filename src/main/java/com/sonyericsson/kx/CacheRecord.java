/*
 * Plain holder grouping a name, status, time string and optional avatar bytes.
 */
package com.sonyericsson.kx;

public final class CacheRecord 
{
	public String name;
	public String status;
	public String time;
	public byte avatarData[] = null;
  
	public CacheRecord()
	{
	}
}
