/*
 * Declares an empty class with no fields or methods.
 */
package com.dorbedor.transmitaudio;

public class G726Codec {

}
