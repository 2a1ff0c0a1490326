/*
 * Tests for IBJDmnaFile, which reads a header, a '*' start mark and data lines from a file into
 * labels and a string table. Each test writes its input under a JUnit temporary folder and then
 * checks the errorMsg, textMode, hLabel, vLabel and data fields, plus the header lookups. One test
 * runs the class's main in a separate JVM and checks its printed summary.
 */
package de.lornerio.ibjutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IBJDmnaFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two-dimensional grid with i from 1 to 3 and j from 1 to 2; sequ "j-,i+" lists rows with j
     * falling (2, then 1) and i rising along each row.
     */
    private static final String GRID = "form \"%5.1f\"\ndims 2\nsequ \"j-,i+\"\nlowb 1 1\nhghb 3 2\n*\n"
        + "1.2 2.2 3.2\n1.1 2.1 3.1\n";

    private String write(String name, String text) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        // Creates any subfolder in the name, such as "run.1", before writing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f.getPath();
    }

    @Test
    public void readsOneDimensionalTable() throws Exception
    {
        // a dot in a folder name, and a tab-separated header whose quoted value holds a space
        IBJDmnaFile d = new IBJDmnaFile(null, write("run.1/one.dmna",
            "form\t\"Name%10s Ra%5.0f\"\nmode text\ndims 1\nlowb 0\nhghb 1\n*\n\"Lahr Ost\" 12\nKehl 7 99\n"));
        assertEquals("", d.errorMsg);
        assertTrue(d.textMode);
        assertArrayEquals(new String[] {"Name", "Ra"}, d.hLabel);
        // Row labels expected as 1 and 2 for bounds 0 to 1.
        assertArrayEquals(new String[] {"1", "2"}, d.vLabel);
        // The quoted name keeps its space, and the extra value 99 on the second line is not part
        // of the table.
        assertArrayEquals(new String[][] {{"Lahr Ost", "12"}, {"Kehl", "7"}}, d.data);
    }

    @Test
    public void readsTwoDimensionalGridInFileOrder() throws Exception
    {
        IBJDmnaFile d = new IBJDmnaFile(null, write("grid.dmna", GRID));
        assertArrayEquals(new String[] {"2", "1"}, d.vLabel);
        assertArrayEquals(new String[] {"1", "2", "3"}, d.hLabel);
        assertArrayEquals(new String[][] {{"1.2", "2.2", "3.2"}, {"1.1", "2.1", "3.1"}}, d.data);
    }

    @Test
    public void analyseSequenceReordersGrid() throws Exception
    {
        IBJDmnaFile d = new IBJDmnaFile(null, write("grid.dmna", GRID));
        // Swaps the grid so that rows follow i (1 to 3) and columns follow j (1 to 2), turning the
        // 2x3 table into a 3x2 one.
        assertEquals(0, d.analyseSequence("i+:j+"));
        assertArrayEquals(new String[] {"1", "2", "3"}, d.vLabel);
        assertArrayEquals(new String[] {"1", "2"}, d.hLabel);
        assertArrayEquals(new String[][] {{"1.1", "1.2"}, {"2.1", "2.2"}, {"3.1", "3.2"}}, d.data);
        // An index name that is not in the grid gives -1.
        assertEquals(-1, d.analyseSequence("k+:j+"));
    }

    @Test
    public void headerLookups() throws Exception
    {
        IBJDmnaFile d = new IBJDmnaFile(null, write("grid.dmna",
            "name \"Lahr Ost\"\nDELTA 25.5\n" + GRID));
        assertEquals("Lahr Ost", d.getValue("name", String.class));
        assertEquals(Integer.valueOf(2), d.getValue("dims", Integer.class));
        assertEquals(Double.valueOf(25.5), d.getValue("DELTA", Double.class));
        assertArrayEquals(new Object[] {3, 2}, d.getVector("hghb", Integer.class, 2));
        assertNull(d.getValue("absent", String.class));
    }

    @Test
    public void mainPrintsSummaryOfCon11q2() throws Exception
    {
        // Needs the compiled classes under target/classes; stderr is merged so the output check
        // also sees error text.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", "target/classes", "de.lornerio.ibjutil.IBJDmnaFile").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains("\n3,4\nHLABEL:\n1\n2\n3\n4\nVLABEL:\n3\n2\n1\nDELTA:25.0:"));
    }

    @Test
    public void readErrorsLeaveDataNullAndSayWhy() throws Exception
    {
        String[][] cases = {
            {"missing.dmna", null, "existiert nicht"},
            {"nostar.dmna", "form \"%5.1f\"\ndims 1\nlowb 1\nhghb 2\n", "Startmarke"},
            {"short.dmna", GRID.replace("1.1 2.1 3.1", "1.1 2.1"), "Datenzeile1"},
            {"ended.dmna", GRID.replace("1.1 2.1 3.1\n", ""), "zu Ende"},
            {"dims3.dmna", GRID.replace("dims 2", "dims 3"), "<dims> > 2"},
        };
        for(String[] c : cases)
        {
            // The missing-file case only builds a path and writes nothing.
            String name = (c[1] == null) ? new File(tmp.getRoot(), c[0]).getPath() : write(c[0], c[1]);
            IBJDmnaFile d = new IBJDmnaFile(null, name);
            assertNull(c[0], d.data);
            assertTrue(c[0] + ": " + d.errorMsg, d.errorMsg.contains(c[2]));
        }
    }
}
