package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeviceRequestTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Gates the verbose logs and hex dumps; the two invalid-length logs are written whether or not
     * it is set.
     */
    private static final boolean debugEnabled = ZenvivioIOTManager.DEBUG;

    private final String tag = this.getClass().getSimpleName();
    private RequestListener2 listener = null;
    /**
     * Starts empty, so the listener gets "" if no payload is read; it is written on the worker
     * thread and read later in onPostExecute.
     */
    private String response = "";
    private RequestConfig config;

    static public interface RequestListener2 {
        /**
         * Called on the UI thread; response may be empty or only partly received when success is
         * false.
         */
        void onReqComplete(boolean success, String response);
    }

    public DeviceRequestTask(RequestConfig config) {
        this.config = config;
        // The listener is taken from config once here, so later changes to config.listener are not
        // seen.
        listener = config.listener;
    }

    /**
     * Returns true only when a header arrives and some payload text is read; an unknown command or
     * any IOException returns false. Commands 1001 and 1004 need at least two params.
     */
    protected Boolean sendRequest(String... params) {
        Socket socket = null;
        DataInputStream socketIn = null;
        OutputStream socketOut = null;
        byte[] preData = null;

        try {
            if (debugEnabled) Log.v(tag, "Connect to " + config.port);
            socket = new Socket("127.0.0.1", config.port);
            // A read that waits more than 10 seconds throws SocketTimeoutException, an
            // IOException, so the request ends as false.
            socket.setSoTimeout(10 * 1000);

            if (debugEnabled) Log.v(tag, "Connected: preparing data " + config.command);
            socketOut = socket.getOutputStream();
            socketIn = new DataInputStream(socket.getInputStream());

            //prepareData
            byte[] recvData = new byte[2048];

            // preData stays null for 1003, because that command sends file frames instead of one
            // JSON frame.
            if (config.command == 1000) {
                preData = new DeviceInfoRequest().getPayload();
            } else if (config.command == 1001) {
                // params[0] = Account
                // params[1] = Pair key
                preData = new DevicePairRequest(params[0], params[1]).getPayload();
            } else if (config.command == 1002) {
                // NO params
                preData = new CgiQueryRequest().getPayload();
            } else if (config.command == 1003) {
                // Firmware file is streamed below
            } else if (config.command == 1004) {
                // params[0] = Account
                // params[1] = Password
                preData = new RtspInfoRequest(params[0], params[1]).getPayload();
            } else {
                // Unknown command
                return false;
            }
            // Skipped for 1003, whose frames are built one at a time in the loop below.
            if (debugEnabled && preData != null) Log.v(tag, "send:  \n" + HexDump.dump(tag, preData));

            // Each read of up to 960 bytes goes out as its own frame of rlen + 8 bytes; e.g. a
            // 2000-byte file is sent as frames carrying 960, 960 and 80 data bytes.
            if (config.command == 1003) {
                File firmwareFile = new File(config.filePath);
                InputStream inputStream = new FileInputStream(firmwareFile);
                int dataLength = 960;
                byte[] buffer = new byte[dataLength];
                int rlen;

                while ((rlen = inputStream.read(buffer)) != -1) {
                    byte[] data = new DataPacket(buffer, rlen).getPayload();
                    socketOut.write(data, 0, data.length);
                }
            } else {
                // preData is non-null here, since unknown commands have already returned.
                socketOut.write(preData, 0, preData.length);
            }

            // Flushed before reading, so the whole request is on the wire while the code blocks
            // for the reply.
            socketOut.flush();

            //Receive Data
            int len = socketIn.read(recvData);
            String remindmsg;
            // The full header must come in the first read: fewer than 8 bytes, or -1 at end of
            // stream, fails the request.
            if (len < 8) {
                Log.v(tag, "Invalid response length " + len);
                return false;
            }
            ByteBuffer in = ByteBuffer.wrap(recvData);
            in.order(ByteOrder.LITTLE_ENDIAN);
            // cmd is only logged; the reply type is not checked.
            int cmd = in.getInt();
            int datalen = in.getInt();
            if (debugEnabled) Log.v(tag, "recv: " + len + "/" + datalen);

            // Bytes of the payload not received yet
            int remainLen = datalen;
            // Bytes after the header in the first read are the start of the payload; e.g. len 108
            // with datalen 300 leaves remainLen 200.
            if (len > 8) {
                byte recvarry[] = new byte[len - 8];
                in.get(recvarry);
                response = new String(recvarry);
                // Counts every received byte, including any after a NUL, so the loop below waits
                // only for bytes still missing.
                remainLen = datalen - recvarry.length;

                //Split CString
                String[] arrOfStr = response.split("\0");
                // Keeps only the text before the first NUL, as the payload is a C string.
                response = arrOfStr[0];
            }

            // Appends each further chunk until the announced length is covered or a read returns
            // -1; later chunks are appended whole, with no NUL split.
            if (remainLen > 0) {
                if (debugEnabled)
                    Log.v(tag, "reminding:  " + remainLen + ": " + datalen + "\n" + response);
                //Remain data was not receive yet....get it next
                do {
                    //Receiving remind data
                    len = socketIn.read(recvData);
                    if (len > 0) {
                        // Decoded with the platform default charset, as is the first chunk.
                        remindmsg = new String(recvData, 0, len);
                        response = response + remindmsg;
                        remainLen -= len;
                    }
                } while (len > 0 && remainLen > 0);
            }


            if (debugEnabled) Log.v(tag, "Rep:  " + cmd + ": " + datalen + "\n" + response);
            // Success means some reply text was read; its content is not parsed here.
            if (response.length() <= 0) {
                Log.v(tag, "Invalid json length");
                return false;
            } else {
                return true;
            }
        } catch (UnknownHostException e) {
            Log.i(tag, "UnknownHostException: " + e.toString());
        } catch (IOException e) {
            Log.i(tag, "IOException: " + e.toString());
        } finally {
            // Closing the socket also closes its streams, so the later closes only print any
            // IOException they raise.
            if (socket != null) {
                try {
                    Log.i(tag, "closing the socket");
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (socketIn != null) {
                try {
                    socketIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (socketOut != null) {
                try {
                    socketOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a caught UnknownHostException or IOException.
        return false;
    }

    /**
     * Runs on the UI thread from onPostExecute and reports whatever response sendRequest last set.
     */
    protected void deliverResult(Boolean result) {
        if (listener != null) {
            listener.onReqComplete(result, response);
        }
        super.onPostExecute(result);
    }

    protected void deliverCancel(Boolean result) {
        // AsyncTask's default onCancelled(Boolean) calls onCancelled(), which clears the listener.
        super.onCancelled(result);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendRequest(params);
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener means a cancelled task keeps no reference to it and never reports.
        listener = null;
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Boolean result) {
        deliverCancel(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Builds a fixed 37-byte frame: type 1, length 29, then the 28-byte JSON text and one zero
     * byte.
     */
    class DeviceInfoRequest {

        private ByteBuffer buffer;

        public DeviceInfoRequest() {
            String jsonStr;
            byte[] sendData_tmp;
            byte[] sendbuff = new byte[37]; // Type(4bytes) + Length(4bytes) + Data

            //Generate json format informaiton
            jsonStr = "{\"CMD_ID\":\"DEVICE_INFO_REQ\"}";
            sendData_tmp = null;
            try {
                sendData_tmp = jsonStr.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            byte[] sendData;
            sendData = new byte[29];
            // Copying 28 bytes into the zeroed 29-byte array leaves the last byte 0, so the text
            // is sent NUL-terminated.
            System.arraycopy(sendData_tmp, 0, sendData, 0, sendData_tmp.length);

            buffer = ByteBuffer.wrap(sendbuff);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(1);
            buffer.putInt(29);
            buffer.put(sendData, 0, 29);
        }

        /**
         * Rewinding returns the full frame on every call; the buffer was filled exactly, so
         * nothing past it is included.
         */
        public byte[] getPayload() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte[length];
            if (debugEnabled) Log.v(tag, "getData " + length);
            buffer.get(data);
            return data;
        }


    }

    /**
     * Same layout as DeviceInfoRequest: the 32-byte JSON text plus a NUL gives length 33 and a
     * 41-byte frame.
     */
    class CgiQueryRequest {

        private ByteBuffer buffer;

        public CgiQueryRequest() {
            String jsonStr;
            byte[] sendData_tmp;
            byte[] sendbuff = new byte[41]; // Type(4bytes) + Length(4bytes) + Data

            //Generate json format informaiton
            jsonStr = "{\"CMD_ID\":\"DEVICE_CGIQUERY_REQ\"}";
            sendData_tmp = null;
            try {
                sendData_tmp = jsonStr.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            byte[] sendData;
            sendData = new byte[33];
            System.arraycopy(sendData_tmp, 0, sendData, 0, sendData_tmp.length);

            buffer = ByteBuffer.wrap(sendbuff);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(1);
            buffer.putInt(33);
            buffer.put(sendData, 0, 33);
        }

        public byte[] getPayload() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte[length];
            if (debugEnabled) Log.v(tag, "getData " + length);
            buffer.get(data);
            return data;
        }
    }

    class DevicePairRequest {

        private ByteBuffer buffer;

        /**
         * The frame is sized from the text: with ISO-8859-1 each char becomes one byte, so
         * length() + 1 leaves room for a trailing zero. For example, a 60-char text gives a
         * 61-byte payload and a 69-byte frame.
         */
        public DevicePairRequest(String account, String pairKey) {
            String jsonStr;
            byte[] sendData_tmp;

            //Generate json format informaiton
            jsonStr = String.format("{\"CMD_ID\":\"DEVICE_PAIR_REQ\", \"ACCOUNT\" : \"%1$s\",\"PAIR_KEY\" : \"%2$s\"}", account, pairKey);
            if (debugEnabled) Log.v(tag, "zenvivio_device_pair_req " + jsonStr);
            sendData_tmp = null;
            try {
                sendData_tmp = jsonStr.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            byte[] sendData = new byte[jsonStr.length() + 1];

            byte[] sendbuff = new byte[sendData.length + 8]; // Type(4bytes) + Length(4bytes) + Data
            System.arraycopy(sendData_tmp, 0, sendData, 0, sendData_tmp.length);

            buffer = ByteBuffer.wrap(sendbuff);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(1);
            buffer.putInt(sendData.length);
            buffer.put(sendData, 0, sendData.length);
        }

        public byte[] getPayload() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte[length];
            if (debugEnabled) Log.v(tag, "getData " + length);
            buffer.get(data);
            return data;
        }


    }

    // Request to query the device RTSP info
    class RtspInfoRequest {

        private ByteBuffer buffer;

        /**
         * Same sizing as DevicePairRequest; this text holds a literal newline after the account
         * field and puts CMD_ID last.
         */
        public RtspInfoRequest(String account, String password) {
            String jsonStr;
            byte[] sendData_tmp;

            //Generate json format informaiton
            jsonStr = String.format("{\"ACCOUNT\":\"%s\",\n\"PWD\":\"%s\",\"CMD_ID\":\"DEVICE_RTSPINFO_QUERY_REQ\"}", account, password);
            if (debugEnabled) Log.v(tag, "zenvivio_DeviceRTSPInfoReq_req " + jsonStr);
            sendData_tmp = null;
            try {
                sendData_tmp = jsonStr.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // One extra zeroed byte makes the text NUL-terminated on the wire.
            byte[] sendData = new byte[jsonStr.length() + 1];

            byte[] sendbuff = new byte[sendData.length + 8]; // Type(4bytes) + Length(4bytes) + Data
            System.arraycopy(sendData_tmp, 0, sendData, 0, sendData_tmp.length);

            buffer = ByteBuffer.wrap(sendbuff);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(1);
            buffer.putInt(sendData.length);
            buffer.put(sendData, 0, sendData.length);
        }

        public byte[] getPayload() {
            ((Buffer) buffer).rewind();
            int length = buffer.remaining();
            byte[] data = new byte[length];
            if (debugEnabled) Log.v(tag, "getData " + length);
            buffer.get(data);
            return data;
        }


    }

}
