/*
 * Reads an SRT subtitle file into a list of Line records in two passes. The first pass feeds raw
 * bytes to the Mozilla chardet nsDetector, whose callback writes the detected charset into
 * mEncode. The second pass reopens the file with that charset and reads blocks made of an index
 * line, a "start --> end" time line and text lines up to a blank line. Times become milliseconds
 * through the private parse(String). A malformed block makes the whole call return null, while a
 * failure to open the file propagates as an IOException.
 */
package com.jalmevia.photography.video.srt;

import android.text.TextUtils;

import com.jalmevia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

class SrtParser {

    /**
     * Field separators for hh:mm:ss,mmm: a colon between fields and a comma before the
     * milliseconds. TIME_MARK splits the start time from the end time.
     */
    static final String SPLITTER = ":";
    static final String SUB_SPLLITTER = ",";
    static final String TIME_MARK = "-->";

    private static final String TAG = "Caption";
    
    /**
     * This is shared by all calls. Each parse resets it to UTF-8 and detection overwrites it.
     */
    private static String mEncode = "UTF-8";

    public static List<Line> parse(File file) throws IOException {
        // first pass: detect the charset of the file
        mEncode = "UTF-8";
        InputStream is = new FileInputStream(file);
        try {
            nsDetector det = new nsDetector(0);
            det.Init(new nsICharsetDetectionObserver() {
                @Override
                public void Notify(String charset) {
                    mEncode = charset;
                    Log.d(TAG, "CHARSET = " + charset);
                }
            });

            boolean done = false;
            boolean isAscii = true;
            byte[] buf = new byte[4096];
            int len;
            // Only the first 4096-byte buffer is tested for ASCII. If it is pure ASCII, the loop
            // stops, no bytes reach the detector and UTF-8 stays. Otherwise each later buffer is
            // fed in until DoIt reports done or the file ends.
            while ((len = is.read(buf)) > 0) {
                if (!done) {
                    if (isAscii) {
                        isAscii = det.isAscii(buf, len);
                    }
                    if (!isAscii) {
                        if (!done && !isAscii) {
                            done = det.DoIt(buf, len, false);
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            det.DataEnd();
            det.Reset();
        } catch (Exception e) {
            // A detection failure is only printed, and parsing goes on with whatever mEncode
            // holds.
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        is = new FileInputStream(file);
        Log.d(TAG, "start parse");
        LineNumberReader r;
        try {
            // An unknown charset name makes this constructor throw UnsupportedEncodingException.
            // The stream is closed before rethrowing because no reader was created to own it.
            r = new LineNumberReader(new InputStreamReader(is, mEncode));
        } catch (IOException e) {
            is.close();
            throw e;
        }
        try {
            List<Line> list = new ArrayList<Line>();
            while (true) {
                String numberString = r.readLine();
                if (numberString == null) {
                    break;
                }
                // Blank lines between blocks are skipped. The index line is kept as text and is
                // never checked as a number.
                if (TextUtils.isEmpty(numberString)) {
                    continue;
                }
                String timeString;
                // Blank lines between the index and the time line are skipped as well.
                do {
                    timeString = r.readLine();
                } while (timeString != null && TextUtils.isEmpty(timeString));
                // This is reached only at end of file, because blank lines were already consumed;
                // the next readLine then ends the loop.
                if (TextUtils.isEmpty(timeString)) {
                    Log.e(TAG, "number " + numberString + ", timeString "
                            + timeString);
                    continue;
                }

                // "00:00:01,000 --> 00:00:04,000" splits into "00:00:01,000 " and " 00:00:04,000",
                // and parse(String) trims each field. A time line without "-->" throws
                // ArrayIndexOutOfBoundsException, which is caught below, so the whole file yields
                // null.
                long startTime = parse(timeString.split(TIME_MARK)[0]);
                long endTime = parse(timeString.split(TIME_MARK)[1]);

                String lineString = "";
                while (true) {
                    String s = r.readLine();
                    // A whitespace-only line or end of file closes the block. Every text line
                    // keeps a trailing newline, so "Hi" followed by "there" becomes "Hi\nthere\n".
                    if (s == null || s.trim().equals("")) {
                        break;
                    } else {
                        lineString += s + "\n";
                    }
                }

                list.add(new Line(numberString, startTime, endTime, lineString));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error throws away the captions read so far.
            return null;
        } finally {
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * 
     * @param in
     *            time text, ex. 00:02:17,440
     * @return time in milliseconds
     */
    private static long parse(String in) {
        long hours, minutes, seconds, millies;

        String[] timeAndMillies = in.split(SPLITTER);
        String hour = timeAndMillies[0];
        String min = timeAndMillies[1];
        String secAndMillies = timeAndMillies[2];
        String sec = secAndMillies.split(SUB_SPLLITTER)[0];
        // A dot before the milliseconds, as in "00:02:17.440", leaves no second comma field, so
        // this throws and the whole file fails.
        String millisec = secAndMillies.split(SUB_SPLLITTER)[1];

        hours = Long.parseLong(hour.trim());
        minutes = Long.parseLong(min.trim());
        seconds = Long.parseLong(sec.trim());
        millies = Long.parseLong(millisec.trim());

        // "00:02:17,440" gives 2*60000 + 17*1000 + 440 = 137440 ms. Fields are not range-checked,
        // so "00:75:00,000" gives 4500000.
        return hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000
                + millies;
    }

    /**
     * Counts readLine calls apart from LineNumberReader's own count. line starts at 1 and rises
     * before each read, so after n reads currentLine returns n+1.
     */
    static class LineNumberReaderEx extends LineNumberReader {
        int line;

        public LineNumberReaderEx(Reader in) {
            super(in);
            line = 1;
        }

        @Override
        public String readLine() throws IOException {
            line++;
            return super.readLine();
        }

        public int currentLine() {
            return this.line;
        }
    }
}
