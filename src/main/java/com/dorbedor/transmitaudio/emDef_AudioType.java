package com.dorbedor.transmitaudio;

/**
 * Audio type values 0 to 3; G726 names also carry the bit rate.
 */
public interface emDef_AudioType
{
    short emVal_G711U = 0;
    short emVal_G711A = 1;
    short emVal_G726_32K = 2;
    short emVal_G726_24K = 3;
}
