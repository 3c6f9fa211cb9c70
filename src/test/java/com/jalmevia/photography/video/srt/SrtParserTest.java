/*
 * Tests SrtParser.parse on temporary files written in a chosen charset. The tests cover cue
 * numbers, times in milliseconds and multi-line text; charset detection for a file that is not
 * UTF-8; a block with no arrow, which makes the whole file yield null; and that what one file's
 * parse detects does not carry over to the next.
 */
package com.jalmevia.photography.video.srt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SrtParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes a fresh file from the TemporaryFolder rule, which deletes it after the
     * test.
     */
    private List<Line> parse(String text, String charset) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(charset));
        return SrtParser.parse(file);
    }

    @Test
    public void readsCuesWithTheirTimesAndLines() throws Exception {
        // The two extra empty lines after the first cue check that surplus blank lines make no
        // empty cue, so the count stays 2.
        List<Line> lines = parse("1\n00:00:01,500 --> 00:00:04,000\nHello\nworld\n\n\n"
                + "2\n01:02:03,004 --> 01:02:05,000\nBye\n", "UTF-8");
        assertEquals(2, lines.size());
        assertEquals(1500, lines.get(0).from);
        assertEquals(4000, lines.get(0).to);
        assertEquals("Hello\nworld\n", lines.get(0).text);
        assertEquals("2", lines.get(1).number);
        // 01:02:03,004 is 3600000 + 120000 + 3000 + 4 = 3723004 ms.
        assertEquals(3723004, lines.get(1).from);
        assertEquals("Bye\n", lines.get(1).text);
    }

    @Test
    public void detectsAFileThatIsNotUtf8() throws Exception {
        String text = "\u3053\u3093\u306b\u3061\u306f\u4e16\u754c\u3002\u3053\u308c\u306f\u6700\u521d\u306e\u5b57\u5e55\u3067\u3059\u3002";
        List<Line> lines = parse("1\n00:00:00,000 --> 00:00:02,000\n" + text + "\n", "Shift_JIS");
        assertEquals(text + "\n", lines.get(0).text);
    }

    @Test
    public void aBlockWithoutArrowFailsTheFile() throws Exception {
        assertEquals(null, parse("1\n00:00:01,000 00:00:02,000\nx\n", "UTF-8"));
    }

    @Test
    public void aFileAfterAUtf16OneIsReadInItsOwnCharset() throws Exception {
        // The result of this UTF-16 parse is ignored; it only runs first so the ASCII parse
        // follows it.
        parse("1\n00:00:01,000 --> 00:00:02,000\n\u00c9t\u00e9 \u4e16\u754c\n", "UTF-16");
        List<Line> lines = parse("1\n00:00:01,000 --> 00:00:02,000\nHello\n", "US-ASCII");
        assertEquals("Hello\n", lines.get(0).text);
    }
}
