/*
 * Checks that a rule file that fails to compile makes the program log at FATAL level and exit with
 * status 1. The test reruns this class's main in a child JVM on the same classpath, captures its
 * merged output in a temp file, then checks both the exit code and the text.
 */
package jpaSession;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.drools.conf.EventProcessingOption;
import org.junit.Test;

public class CompileErrorTest {

    // Run in a child JVM: createKnowledgeBase ends the JVM on compile errors.
    public static void main(String[] args) {
        new TestJPASession().createKnowledgeBase(EventProcessingOption.STREAM, "jpaSession/broken.drl");
        // Reached only if createKnowledgeBase returns. Exiting with 3 then fails the test instead
        // of passing as a normal exit.
        System.exit(3);
    }

    @Test
    public void compileErrorIsLoggedAtFatalAndExitsNonZero() throws Exception {
        File out = File.createTempFile("child", ".log");
        out.deleteOnExit();
        // Merging stderr into stdout catches the FATAL line whichever stream the logger writes to.
        Process child = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                CompileErrorTest.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
        assertEquals(1, child.waitFor());
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("FATAL"));
    }
}
