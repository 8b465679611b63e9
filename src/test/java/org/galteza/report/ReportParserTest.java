package org.galteza.report;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportParserTest {

    /**
     * Parsing a small report goes through ReportParser, whose class initialiser reads its hidden
     * string table and fails: that is where the job stops. (Once the class has failed in this JVM,
     * later uses get NoClassDefFoundError, whose cause is the first failure.)
     */
    @Test
    void parseStopsAtHiddenStringTable(@TempDir Path dir) throws Exception {
        Path report = Files.writeString(dir.resolve("report.xml"), JettyProxyLauncher.REPORT);
        LinkageError e = assertThrows(LinkageError.class, () -> ReportParser.getInstance().parse(report.toFile()));
        Throwable first = e instanceof NoClassDefFoundError ? e.getCause() : e;
        assertInstanceOf(ExceptionInInitializerError.class, first);
        assertTrue(String.valueOf(first.getCause() != null ? first.getCause() : first.getMessage()).contains("ArrayIndexOutOfBoundsException"));
    }
}
