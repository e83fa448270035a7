package com.alrivik.modemdevice.artech;

/**
 * Both fields start at zero; index is a char, so never negative.
 */
public class ADPCM_STATE
{
	public short valprev = 0;// /* Previous output value */
	public char  index =0;// /* Index into stepsize table */
};
