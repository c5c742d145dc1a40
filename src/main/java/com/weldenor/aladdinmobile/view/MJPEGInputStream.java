package com.weldenor.aladdinmobile.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JPEG frames of a multipart (multipart/x-mixed-replace) camera stream one by one.
 */
public class MJPEGInputStream extends DataInputStream {
    private static final int TIMEOUT = 10000;
    /**
     * Header bytes kept while looking for the start marker. Past this the buffer is emptied, so
     * data between parts cannot grow it without bound.
     */
    private static final int MAX_HEADER_LENGTH = 4096;
    /**
     * A Content-Length above 8 MiB is ignored, and the frame is read up to the end marker instead.
     */
    private static final int MAX_FRAME_LENGTH = 8 * 1024 * 1024;
    /**
     * Matched case-insensitively; contentLength keeps the last match in the header.
     */
    private static final Pattern CONTENT_LENGTH = Pattern.compile("content-length\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    public MJPEGInputStream(InputStream in) {
        // A 64 KiB buffer, since the marker scans below read one byte per call.
        super(new BufferedInputStream(in, 65536));
    }

    /**
     * Opens the stream with a blocking GET, so it must run off the UI thread. Gives null for a
     * null url or when the camera cannot be reached.
     */
    public static MJPEGInputStream read(String url) {
        if (url == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status but 200 gives null, and the connection is closed first.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            return new MJPEGInputStream(connection.getInputStream());
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Skips the part header up to the JPEG start marker, then takes the part's Content-Length
     * bytes, or without that header everything up to the JPEG end marker. Gives null for data that
     * does not decode; the end of the stream throws EOFException.
     */
    public Bitmap readMjpegFrame() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int previous = -1;
        int current;
        // Stops on the D8 without writing it; the FF before it is already in the header. Emptying
        // the header also drops any Content-Length seen before.
        while ((current = read()) >= 0 && !(previous == 0xFF && current == 0xD8)) {
            if (header.size() > MAX_HEADER_LENGTH) {
                header.reset();
            }
            header.write(current);
            previous = current;
        }
        if (current < 0) {
            throw new EOFException();
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(32768);
        // The start marker used up by the scan is put back at the head of the frame.
        frame.write(0xFF);
        frame.write(0xD8);
        int length = contentLength(header.toString("ISO-8859-1"));
        // Content-Length counts the whole JPEG, including the two marker bytes already written, so
        // length - 2 remain. A value of 2 or less, or above the cap, falls back to the end-marker
        // scan.
        if (length > 2 && length <= MAX_FRAME_LENGTH) {
            byte[] rest = new byte[length - 2];
            // Throws EOFException if the stream ends before the promised length.
            readFully(rest);
            frame.write(rest);
        } else {
            previous = -1;
            // Without a length the frame ends at the first FF D9. If the stream ends first, the
            // frame is cut short and usually fails to decode.
            while ((current = read()) >= 0) {
                frame.write(current);
                if (previous == 0xFF && current == 0xD9) {
                    break;
                }
                previous = current;
            }
        }
        try {
            // decodeByteArray returns null for data it cannot decode; a runtime failure is turned
            // into null as well.
            return BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int contentLength(String header) {
        int length = -1;
        Matcher matcher = CONTENT_LENGTH.matcher(header);
        // The last match wins; -1 means the header has no length.
        while (matcher.find()) {
            length = Integer.parseInt(matcher.group(1));
        }
        return length;
    }
}
