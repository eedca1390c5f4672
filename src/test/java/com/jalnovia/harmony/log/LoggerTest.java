/*
 * Checks that Logger appends each call as one stamped line to a per-day file on external storage,
 * with an exception written as its stack frames rather than its message. Because each call writes
 * on its own thread, the test polls the file until the expected number of lines appears before
 * reading it.
 */
package com.jalnovia.harmony.log;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /** writeToFile's stamp: space-padded "d-m-yyyy h:m:s.ms " (12-hour clock). */
    private static final String STAMP = "[ \\d]\\d-[ \\d]\\d-\\d{4} [ \\d]\\d:[ \\d]\\d:[ \\d]\\d\\.[ \\d]{2}\\d ";

    @Test
    public void appendsLinesAndExceptionsToTheDaysFile() throws Exception {
        LocalDate day = LocalDate.now();
        // Day and month are written as plain integers, without zero padding.
        File file = new File(Environment.getExternalStorageDirectory(), "HarmonyForSony/Log_"
                + day.getDayOfMonth() + "-" + day.getMonthValue() + "-" + day.getYear() + ".txt");
        Logger.getInstance().log("ServerManager getHubState uri: x", Logger.INFO);
        awaitLines(file, 1);
        IOException e = new IOException("down");
        Logger.getInstance().log(e);
        List<String> lines = awaitLines(file, 2);

        assertTrue(lines.get(0), lines.get(0).matches(STAMP + " I ServerManager getHubState uri: x"));
        // The frames follow the stamp on one line, with no separator and without the message.
        String frames = Arrays.stream(e.getStackTrace()).map(String::valueOf).collect(Collectors.joining());
        // Pattern.quote keeps the dots and parentheses in the frames from acting as regex syntax.
        assertTrue(lines.get(1), lines.get(1).matches(STAMP + Pattern.quote(frames)));
    }

    /** Each log call writes on its own thread. */
    private static List<String> awaitLines(File file, int count) throws Exception {
        // Polls every 50 ms for at most 100 rounds, about five seconds, before the existence check
        // fails.
        for (int i = 0; i < 100 && !(file.exists() && Files.readAllLines(file.toPath()).size() >= count); i++) {
            Thread.sleep(50);
        }
        assertTrue(file + " exists", file.exists());
        return Files.readAllLines(file.toPath());
    }
}
