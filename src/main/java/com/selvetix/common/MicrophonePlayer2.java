/*
 * Streams the microphone to an HTTP endpoint as μ-law audio in 20 ms packets. start() switches
 * audio to communication mode, opens an 8 kHz mono 16-bit AudioRecord with optional noise
 * suppression and echo cancellation, and launches a thread that runs uploadAudioToServer(). That
 * thread opens a chunked, Basic-authenticated POST through createConnection(), then repeatedly
 * reads 160 samples, encodes them to 160 bytes and writes them after a 16-byte packet header
 * carrying a sequence number and the channel mask. stop() ends the loop through isRecording and
 * closes the recorder and connection; a failed write makes the thread call stop(true) and then
 * start(), keeping the sequence counter.
 */
package com.selvetix.common;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class MicrophonePlayer2 {
	private AudioRecord recorder = null;
	private Thread recordingThread = null;
	private boolean isRecording = false;

	private static final int RECORDER_SAMPLERATE = 8000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Samples per read: 160 at 8000 Hz is 20 ms, giving 320 PCM bytes and 160 encoded bytes per
	 * packet.
	 */
	int BufferElements2Rec = 160;

	int readPos;
	String mIP;
	int mPort;
	String mAccount;
	String mPassword;
	/**
	 * Applied only when below 1; the default 1.25 leaves samples unscaled.
	 */
	float  mGain = 1.25f;
	boolean mNoiseSuppressor = true;
	boolean mEchoCancel = true;
	double firstAudioTimestamp;
    int ipcamChannelMask;
	float  chunkDuration = 0.02f;

	private OutputStream outputWriter;
	private BufferedReader inputReader;

	private HttpURLConnection httpURLConnection;
	private Socket clientSocket;
	String apiName = "/audio/toserver.cgi";

	boolean hasSentHttpHeader;
	Context context;
    short m_usAudioSeq;
	private StatusListener mStatusListener;
	ArrayList<byte[]> audioDataList;
	public MicrophonePlayer2(Context context){
		this.context = context;
        m_usAudioSeq = 0;
	}

	public void setGain(float gain)
	{
		mGain = gain;
	}

	public void setNoiseSuppressor(boolean enable)
	{
		mNoiseSuppressor = enable;
	}

	public void setEchoCancel(boolean enable)
	{
		mEchoCancel = enable;
	}

    /**
     * The tag argument is ignored; this overload always uses channel mask 1, which adds the mask
     * bytes to every packet header.
     */
    public void start(String the_ip, int the_port, String account, String password, String tag) {
	   start(the_ip,  the_port,  account,  password,  1);
	}
	/**
	 * Pair each call with stop(), since every call creates a new AudioRecord and thread without
	 * releasing earlier ones.
	 */
	public void start(String the_ip, int the_port, String account, String password, int ipcamChMask) {
		Log.e("HsuDemo", "***start....");
		AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        ipcamChannelMask = ipcamChMask;
		hasSentHttpHeader = false;
		mIP = the_ip;
		mPort = the_port;
		mAccount = account;
		mPassword = password;
		// The recorder's internal buffer is the platform minimum for this format; each read then
		// asks for 160 samples.
		recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING));

		// From API level M, the first wired-headset input found becomes the preferred device;
		// otherwise the default input is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
				if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
					recorder.setPreferredDevice(device);
					break;
				}
			}
		}

		// Effects attach to the recorder's audio session; create() may return null, which leaves
		// that effect off.
		if (mNoiseSuppressor && NoiseSuppressor.isAvailable()) {

			mGlobalNoiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
			if(mGlobalNoiseSuppressor!=null)
			{
				mGlobalNoiseSuppressor.setEnabled(true);
			}
		}
		if ( mEchoCancel && AcousticEchoCanceler.isAvailable())
		{
			mGlobalAEC = AcousticEchoCanceler.create(recorder.getAudioSessionId());
			if(mGlobalAEC!=null)
			{
				mGlobalAEC.setEnabled(true);
			}
		}
		// Capture starts before the thread exists, so samples build up in the recorder while the
		// connection is being opened.
		recorder.startRecording();

		isRecording = true;

		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				uploadAudioToServer();
			}
		},"AudioRecorder Thread");

		recordingThread.start();
	}

	/**
	 * keepReadWritePos false also restores MODE_NORMAL and resets the sequence counter; the
	 * reconnect path passes true so packet numbering continues.
	 */
	public void stop(boolean keepReadWritePos) {
		isRecording = false;

		if (null != recorder) {
			try {
				recorder.stop();
				recorder.release();
			} catch (IllegalStateException e) {

			}
			recorder = null;
			recordingThread = null;
		}

		if(!keepReadWritePos) {
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

			readPos = 0;
			firstAudioTimestamp = 0;
            m_usAudioSeq = 0;
		}

		// A failure in any close skips the remaining ones.
		try {
			outputWriter.close();
			if (inputReader != null)
				inputReader.close();
			if (clientSocket != null)
				clientSocket.close();
			if( httpURLConnection!= null)
				httpURLConnection.disconnect();
		} catch (Exception e) {

		}
	}

	/**
	 * Little-endian: 0x1234 becomes 0x34 then 0x12. The source array is zeroed as it is read.
	 */
	private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bData = new byte[shortArrsize*2];
        for (int i = 0; i < shortArrsize; i++) {
            bData[i * 2] = (byte) (sData[i] & 0x00FF);
            bData[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bData;
    }


    /**
     * getOutputStream() at the end connects to the server and keeps the stream in outputWriter for
     * the upload loop; any setup exception is rethrown as IOException.
     */
    HttpURLConnection createConnection( String host, String bigPort, String account, String pwd) throws IOException {
		HttpURLConnection connection = null;
		String svr_url = "http://" + host + ":" + bigPort + apiName;

		String credentials = account + ":" + pwd;
		// Basic auth: the Base64 of account + ":" + pwd, without line wrapping.
		String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

		try {

            Log.d("HsuDemo","Url: "+ svr_url);
			URL url = new URL(svr_url);
			connection = (HttpURLConnection) url.openConnection();

			// Nothing is read back from the server; the connection is only written.
			connection.setDoInput(false);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Transfer-Encoding", "chunked");
			// Chunk length 0 selects the library's default chunk size, so the body streams without
			// a known length.
			connection.setChunkedStreamingMode(0);

			if (!auth.equals("")) {
				connection.setRequestProperty("Authorization", auth);
			}


            connection.setRequestProperty("Content-Type", "audio/basic");
            Log.d("HsuDemio","ContentType : basic");


		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}

        outputWriter = new BufferedOutputStream(connection.getOutputStream());
		return connection;

	}

	AcousticEchoCanceler mGlobalAEC;

	NoiseSuppressor mGlobalNoiseSuppressor;
	/**
	 * Runs on the recording thread until isRecording is false. A failed connection is retried on
	 * the next pass with no delay; after success that pass only marks the header as sent, and
	 * reading begins on the next pass.
	 */
	private void uploadAudioToServer() {

		while (isRecording) {
			if(!hasSentHttpHeader) {
				try {
					 httpURLConnection = createConnection(mIP, "" + mPort, mAccount, mPassword);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				hasSentHttpHeader = true;
				continue;
			}

			short[] sData = new short[BufferElements2Rec];
			int bytesRead;
			// stop() may have cleared recorder from another thread, and then this thread ends.
			if(recorder == null) {
				Log.e("MicrophonePlayer", "** recorder == null, 應該是user開關麥克風太快了...有時間差");
				return;
			}
			// read() returns the number of shorts read, logged below as bytesRead; all 160 slots
			// are processed regardless.
			bytesRead = recorder.read(sData, 0, sData.length);

			if(mGain < 1f)
			{

				Log.d("HsuDemo","Recorder Data 2 : "+ bytesRead+" ("+ipcamChannelMask+")");


				for (int i = 0; i < BufferElements2Rec; i++) {
					sData[i] = (short) Math.min((sData[i] * mGain), Short.MAX_VALUE);
				}
			}
			else
			{

				Log.d("HsuDemo","Recorder Data 1 : "+ bytesRead+" ("+ipcamChannelMask+")");
			}
			byte bData[] = short2byte(sData);

		    // One μ-law byte per 16-bit sample: 320 PCM bytes become 160.
		    int soundLen = bData.length / 2;
            byte[] encoded_g711_audio_data = new byte[soundLen];
			UlawEncoderInputStream.encode(bData, 0, encoded_g711_audio_data, 0, soundLen,-1);

			// Fixed 6-byte header; byte 4 is changed below when a channel mask is given.
			byte[] audioHeader = new byte[6];
			audioHeader[0] = (byte) 0x24;
			audioHeader[1] = (byte) 0;
			audioHeader[2] = (byte) 0xB0;
			audioHeader[3] = (byte) 0;
			audioHeader[4] = (byte) 0;
			audioHeader[5] = (byte) 0x80;

			byte []usSequenc = new byte[2];

			// The counter is split high byte first and then swapped, so it goes out little-endian:
			// sequence 258 (0x0102) is written as 0x02, 0x01. As a short it wraps from 32767 to
			// -32768, and the masks keep all 16 bits.
			usSequenc[0] = (byte) ((m_usAudioSeq >> 8 )&0xFF);
			usSequenc[1] = (byte) (m_usAudioSeq& 0xFF);

			++m_usAudioSeq;

			byte temp = usSequenc[0];
			usSequenc[0] = usSequenc[1];
			usSequenc[1] = temp;

			byte[] padding = {0,0,0,0,0,0,0,0};
			// A positive mask goes little-endian into the last four padding bytes: mask 1 gives
			// 0,0,0,0,1,0,0,0.
			if(ipcamChannelMask > 0) {
				audioHeader[4] = (byte) 0x40;
				padding[4] = (byte) (0xff & ipcamChannelMask);
				padding[5] = (byte) (0xff & (ipcamChannelMask>>8));
				padding[6] = (byte) (0xff & (ipcamChannelMask>>16));
				padding[7] = (byte) (0xff & (ipcamChannelMask>>24));
			}

			// Each packet is header, sequence, padding, then audio: 6 + 2 + 8 + 160 = 176 bytes.
			try {
				outputWriter.write(audioHeader);

				outputWriter.write(usSequenc);

				outputWriter.write(padding);
				Log.e("HsuDemo", "send : "+ encoded_g711_audio_data.length);
				outputWriter.write(encoded_g711_audio_data);	
				

			} catch (IOException e) {
				e.printStackTrace();

				// If stop() caused the failure, the thread just ends. Otherwise it reconnects with
				// stop(true) followed by start(), which opens a new recorder and thread, and this
				// thread then leaves its loop.
				if(!isRecording) {
                    Log.e("just log","catch isRecording == false!! 應該是user開關麥克風太快了...有時間差");
					return;
                }
				stop(true);
                start(mIP, mPort, mAccount, mPassword, ipcamChannelMask);
				break;
			}


		}
	}

    final protected static char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase digits, high nibble first: {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

	private void notifyDelegate() {
		if (mStatusListener != null) {
			mStatusListener.onFilePlayFinished();
		}
	}

	// Set the delegate
	public void setStatusListener(StatusListener listener) {
		mStatusListener = listener;
	}

	// Define the delegate interface
	public interface StatusListener {
		void onFilePlayFinished();
	}

}
