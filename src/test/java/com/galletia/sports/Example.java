package com.galletia.sports;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Runs a script (-Dscript=FILE, default stubs/example.txt) a line each; see the README. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "stubs/example.txt")))) {
            System.out.println("> " + line);
            host.run(line);
        }
    }
}
