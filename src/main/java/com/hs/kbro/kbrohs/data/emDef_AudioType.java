/*
 * Audio codec codes as short constants 0 through 3; interface fields are implicitly static and
 * final.
 */
package com.hs.kbro.kbrohs.data;

public interface emDef_AudioType
{
	public  static short emVal_G711A = 0;
	public  static short emVal_G711U = 1;
	public  static short emVal_G726_32K = 2;
	public  static short emVal_G726_24K = 3;

}
