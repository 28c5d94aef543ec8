package app.asset.storage;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class NtpClient {
    // mode = Client + NetworkTime Protocol Version 3
    private static final byte LI_VN_MODE = 0x1B;
    static final String POOL_SERVER = "pool.ntp.org";
    private static final int SECONDS_TO_MIL = 1000;
    // seconds between January 1, 1900 (NTP epoch) and January 1, 1970 (Unix epoch)
    private static final long EPOCH_START_OFFSET_TO_1900 = (365L * 70L + 17L) * 24L * 60L * 60L;
    // 2^32, scale of the fraction part of an NTP timestamp
    private static final long BIT32_BYTE_POS_OF_TS_BASE = 4294967296L;//2^32
    private static final int NUM_OF_BYTES_IN_PKG = 48;
    private static final int NETTIME_SERVER_PORT = 123;

    /**
     * Network corrected time in millis at the moment of the last successful request
     * @return time appropriate for system millis
     */
    public long getCorrectedTime() {
        return correctedTime;
    }

    /**
     * Elapsed realtime at which the reply of the last successful request was received
     * @return the elapsedRealtime() value recorded on receiving the reply
     */
    public long getElapsedAtSync() {
        return elapsedAtSync;
    }

    /**
     * Sends an NTP request to the ntp server specified
     *
     * @param host the ntp server
     * @param timeoutMs to wait for a succesful packet reply
     * @return true if a reply was received and the time was computed
     */
    public boolean queryServer(String host, int timeoutMs) {

        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket(); //Creates UDP Socket
            socket.setSoTimeout(timeoutMs);
            InetAddress serverAddress;
            serverAddress = InetAddress.getByName(host);
            byte[] buffer = new byte[NUM_OF_BYTES_IN_PKG];

            DatagramPacket request = new DatagramPacket(buffer, buffer.length, serverAddress, NETTIME_SERVER_PORT);

            buffer[0] = LI_VN_MODE;

            long before = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();

            writeTimestamp(buffer, 40, before);

            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            long responseElapsed = SystemClock.elapsedRealtime();
            long after = before + (responseElapsed - elapsed);

            long originalRequest = readTimestamp(buffer, 24);
            long receive = readTimestamp(buffer, 32);
            long originalResponse = readTimestamp(buffer, 40);

            long response1 = receive - originalRequest;
            long response2 = originalResponse - after;

            correctedTime = after + ((response1 + response2) / 2);
            elapsedAtSync = responseElapsed;

        } catch (Exception e) {
            return false;
        } finally {
            if(socket != null)
                socket.close();
        }
        return true;
    }

    public final long readTimestamp(byte[] buffer, int i) {
        long seconds = readUInt32(buffer, i);
        long fraction = readUInt32(buffer, i + 4);
        return (seconds - EPOCH_START_OFFSET_TO_1900) * SECONDS_TO_MIL
                + (fraction * SECONDS_TO_MIL) / BIT32_BYTE_POS_OF_TS_BASE;
    }

    public final long readUInt32(byte[] data, int offset) {
        int b0 = data[offset];
        int b1 = data[offset + 1];
        int b2 = data[offset + 2];
        int b3 = data[offset + 3];

        //convert signed bytes to unsigned values
        if ((b0 & 0x80) == 0x80) {
            //highest bit is set, So add 128 to avoid negative
            b0 = (b0 & 0x7f) + 0x80;
        }
        if ((b1 & 0x80) == 0x80) {
            b1 = (b1 & 0x7f) + 0x80;
        }
        if ((b2 & 0x80) == 0x80) {
            b2 = (b2 & 0x7f) + 0x80;
        }
        if ((b3 & 0x80) == 0x80) {
            b3 = (b3 & 0x7f) + 0x80;
        }

        long byte0 = ((long) b0) << 24;
        long byte1 = ((long) b1) << 16;
        long byte2 = ((long) b2) << 8;
        long byte3 = ((long) b3) << 0;
        return byte0 + byte1 + byte2 + byte3;
    }


    public final void writeTimestamp(byte[] buffer, int offset, long mSeconds) {
        long seconds = mSeconds / SECONDS_TO_MIL;
        seconds += EPOCH_START_OFFSET_TO_1900;
        int b3 = offset + 1;
        buffer[offset] = (byte) (seconds >> 24);
        int b2 = b3 + 1;
        buffer[b3] = (byte) (seconds >> 16);
        int b1 = b2 + 1;
        buffer[b2] = (byte) (seconds >> 8);
        int b0 = b1 + 1;
        buffer[b1] = (byte) (seconds >> 0);

        long fraction = (mSeconds - ((mSeconds / SECONDS_TO_MIL) * SECONDS_TO_MIL));
        fraction = (fraction * BIT32_BYTE_POS_OF_TS_BASE) / SECONDS_TO_MIL;

        // Write the top 3 bytes of fraction
        buffer[b0++] = (byte) (fraction >> 24);
        buffer[b0++] = (byte) (fraction >> 16);
        buffer[b0++] = (byte) (fraction >> 8);

        // lowest byte of the fraction is random
        buffer[b0] = (byte) (Math.random() * 255.0);
    }


    public long correctedTime;
    public long elapsedAtSync;

}
