package com.aldara.transmitaudio;

import a.m.media.audio.G711Codec;
import a.m.media.audio.G726Codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TransmitAudio {
	
	public interface emDef_AudioType{
		public static final short emVal_G711A = 0;
		public static final short emVal_G711U = 1;
		public static final short emVal_G726_32K = 2;
		public static final short emVal_G726_24K = 3;
	}
	
	private String url;
	private String authHeader;	
	byte[] encodedBuffer;

	int audioType;
	int codecHandle;

	boolean running;	

	AudioRecord audioRecord = null;
	AcousticEchoCanceler echoCanceler = null;
	
	// Ring of PCM buffers filled by the record thread and drained by the send thread
	byte[][] audioBuffers = null;
	int recordIndex = 0;
	int sendIndex;
	
	int frameSize = 0;
	
	Thread recordThread = null;
	Thread sendThread;
	
	HttpURLConnection connection = null;
	
	public TransmitAudio(String ipAddr, int webPort, String userName, String password, int audioType) {
		String credentials = userName + ":" + password;
		this.authHeader = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		this.url = "http://" + ipAddr + ":" + webPort + "/audio/toserver.cgi";
		
		encodedBuffer = null;
		this.sendIndex = 0;
		this.sendThread = null;

		this.audioType = audioType;
		this.codecHandle = 0;
		
		this.running = false;
	}
	
	
	/**
	 * Returns false only when the recorder or the connection setup fails. The connect itself runs
	 * on the send thread, so later network errors just clear running and end both loops.
	 */
	public boolean m_F_b_StartTransmitAudio(int audioSrc) {

		final int sampleRate = 8000;
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Non-positive values are error codes for an unsupported format. Each ring frame is
		// exactly this minimum size.
		if(bufferSize <= 0) return false;
		
		audioRecord = new AudioRecord(audioSrc, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		
		if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
			if(echoCanceler != null)
				echoCanceler.setEnabled(true);
				
		}
		else {
			audioRecord.release();
			return false;
		}
				
		int nBufferCount = 10;
		this.audioBuffers = new byte[nBufferCount][];
		for(int i = 0; i < nBufferCount; i++) {
			audioBuffers[i] = new byte[bufferSize];
		}
		
		this.recordIndex = 0;
		this.frameSize = bufferSize;
		
		try {
			URL url = new URL(this.url);
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setDoInput(false);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			
			connection.setRequestMethod("POST");
			
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");
			if (!this.authHeader.equals("")) {
				connection.setRequestProperty("Authorization", this.authHeader);
			}
			
			if(audioType == emDef_AudioType.emVal_G711U) {
				connection.setRequestProperty("Content-Type",  "audio/basic");
				// The declared body length is not expected to be reached: at 8000 bytes/s of G.711
				// it lasts 30000 s, about 8.3 hours.
				connection.setFixedLengthStreamingMode(240000000);
			}
			else if(audioType == emDef_AudioType.emVal_G726_32K) {
				connection.setRequestProperty("Content-Type",  "audio/32KADPCM");
				connection.setFixedLengthStreamingMode(240000000);
			}
		} 
		catch (Exception e) {
			if(echoCanceler != null)
				echoCanceler.release();
			audioRecord.release();
			return false;
		}
		
		// G.711 turns each 16-bit sample into one byte, so N bytes of PCM encode to N/2, and G.726
		// gives less. For a 640-byte frame that is 320, so the 1024-byte floor applies.
		int nNewSize = bufferSize / 2;
		if(nNewSize > 1024)
			encodedBuffer = new byte[nNewSize];
		else
			encodedBuffer = new byte[1024];

		sendIndex = 0;
		
		// G711Codec.create takes the law code, and G726Codec.create takes the bit rate: 8000
		// samples/s times 3 or 4 bits. Other types keep handle 0, and the sender then writes
		// nothing.
		if(audioType == emDef_AudioType.emVal_G711A)
			codecHandle = G711Codec.create(0);
		else if(audioType == emDef_AudioType.emVal_G711U)
			codecHandle = G711Codec.create(1);
		else if(audioType == emDef_AudioType.emVal_G726_24K)
			codecHandle = G726Codec.create(3 * 8000);
		else if(audioType == emDef_AudioType.emVal_G726_32K)
			codecHandle = G726Codec.create(4 * 8000);
		else
			codecHandle = 0;
		
		
		running = true;
		recordThread = new Thread(new Runnable() {
        	public void run() {
        		// Each worker keeps the Thread it was started as. The stop method nulls
        		// recordThread and a later start replaces it, so an old loop ends on its next
        		// check.
        		Thread thread = recordThread;
        		
        		int nReadLength = 0;
        		
        		audioRecord.startRecording();
        		recordLoop:
        		while(running && thread == recordThread)
        		{
        			nReadLength = 0;
        		
        			// read can return fewer bytes than asked, so this fills one whole frame before
        			// advancing. A negative result is an error code and ends recording.
        			while(running && nReadLength < frameSize) {
        				int readBytes = audioRecord.read(audioBuffers[recordIndex], nReadLength, frameSize - nReadLength);
        				
        				if(readBytes < 0) {
        					break recordLoop;
        				}
        				
        				nReadLength += readBytes;
        			}
        			
        			if(recordIndex + 1 >= audioBuffers.length)
						recordIndex = 0;
					else
						recordIndex++;		
        		}			
        		// The record thread owns the recorder and echo canceler and releases them here.
        		// The send thread owns the connection and codec.
        		running = false;
        		if (audioRecord != null) {
        			audioRecord.stop();
        			audioRecord.release();
        			audioRecord = null;
        		}
        		
        		if(echoCanceler != null) {
        			echoCanceler.setEnabled(false);
        			echoCanceler.release();
        			echoCanceler = null;
        		}
        	}
        });
		recordThread.start();
		
		try {
			// Starts the sender 150 ms after the recorder, about 2400 bytes of 16-bit PCM at 8000
			// Hz.
			Thread.sleep(150);
		} catch (Exception e) {
		}
		
		
		sendThread = new Thread(new Runnable() {
        	public void run() {
        		Thread thread = sendThread;
        		OutputStream os = null;
        		try
        		{
        			connection.connect();
        			os = connection.getOutputStream();

        			while(running && thread == sendThread) {
		               
        				// Equal indices mean no full frame is waiting, so the sender polls every
        				// 20 ms. The recorder never reads sendIndex, so it keeps writing round the
        				// ring however far the sender lags.
        				if(sendIndex == recordIndex) {
        					Thread.sleep(20);
        					continue;
        				}        				
        				
        				int ret = 0;
        				if(audioType == emDef_AudioType.emVal_G711A || audioType == emDef_AudioType.emVal_G711U)
        					ret = G711Codec.encode(codecHandle, audioBuffers[sendIndex], frameSize, encodedBuffer);
        				else if(audioType == emDef_AudioType.emVal_G726_24K || audioType == emDef_AudioType.emVal_G726_32K)
        					ret = G726Codec.encode(codecHandle, audioBuffers[sendIndex], frameSize, encodedBuffer);
        				
        				if(sendIndex + 1 >= audioBuffers.length)
        					sendIndex = 0;
        				else
        					sendIndex++;
        				
        				if(ret > 0)
        				{
        					os.write(encodedBuffer, 0, ret);
        					os.flush();
        				}
        			}
        			running = false;
        			
        			if(connection!=null) {
            			connection.disconnect();
            			connection = null;
            		}
            		if(os != null)
            			os.close();
            		
            		if(codecHandle > 0) {
						if(audioType == emDef_AudioType.emVal_G711A || audioType == emDef_AudioType.emVal_G711U) {
							G711Codec.release(codecHandle);
						}
						else if(audioType == emDef_AudioType.emVal_G726_24K || audioType == emDef_AudioType.emVal_G726_32K) {
							G726Codec.release(codecHandle);
						}
						codecHandle = 0;
					}

        		}
        		catch(Exception e)
        		{
        			running = false;
        			
        			if(connection!=null) {
            			connection.disconnect();
            			connection = null;
            		}
            		if(os != null) {
            			try {
            				os.close();
                		} catch (Exception e2) {
                		}
            		}
            		
            		if(codecHandle > 0) {
						if(audioType == emDef_AudioType.emVal_G711A || audioType == emDef_AudioType.emVal_G711U) {
							G711Codec.release(codecHandle);
						}
						else if(audioType == emDef_AudioType.emVal_G726_24K || audioType == emDef_AudioType.emVal_G726_32K) {
							G726Codec.release(codecHandle);
						}
						codecHandle = 0;
					}
        		}
        	}
        });
		sendThread.start();
		
		return true;
	}
	
	/**
	 * Only signals both threads and returns at once. Each thread releases its own resources when
	 * its loop ends.
	 */
	public void m_S_StopTransmitAudio() {
		running = false;
		recordThread = null;	
		sendThread = null;
	}

}
