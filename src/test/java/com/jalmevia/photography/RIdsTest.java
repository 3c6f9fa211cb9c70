package com.jalmevia.photography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The code compiles against the given R.java, and Robolectric finds resources by those ids in the
 * resources that aapt packs: every id that aapt gives must be the given one.
 */
public class RIdsTest {

    @Test
    public void aaptGivesTheIdsOfTheGivenR() throws Exception {
        Path aaptR = Paths.get("target/aapt-r/com/jalmevia/photography/R.java");
        String text = new String(Files.readAllBytes(aaptR), "UTF-8");
        Matcher type = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(text);
        Pattern field = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);");
        int checked = 0;
        while (type.find()) {
            if (type.group(1).equals("styleable")) {
                continue;
            }
            Class<?> given = Class.forName("com.jalmevia.photography.R$" + type.group(1));
            Matcher m = field.matcher(type.group(2));
            while (m.find()) {
                assertEquals(type.group(1) + "." + m.group(1), (int) Long.parseLong(m.group(2).substring(2), 16),
                        given.getField(m.group(1)).getInt(null));
                checked++;
            }
        }
        assertTrue(checked > 0);
    }
}
