package JalveZo;

import static org.junit.jupiter.api.Assertions.*;

import JSVNBrowser.JSVNFileInfo;

import editor.DoocsCache;
import editor.StartParameters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Checks DOOCSParameter's helpers. These cover the text formats for colours, fonts, bounds and
 * sizes, and the escaping of text for XML. They also cover how a file name is resolved and cached,
 * beside a layout or in the HTTP repository, and how data operations are evaluated as JavaScript.
 * The file test clears the shared cache and resets the repository at both ends. The dataOp test
 * polls, because a ${...} value is only available once the monitor it starts has delivered one.
 */
class DOOCSParameterTest {

    @Test
    void parameterFormats() {
        assertEquals("255,200,0", DOOCSParameter.getDoocsColor(Color.orange));
        // Parsing accepts spaces after the commas, but colour names are not accepted and give
        // null.
        assertEquals(Color.orange, DOOCSParameter.convertToColor("255, 200, 0"));
        assertNull(DOOCSParameter.convertToColor("orange"));
        // Fonts are written as name, style and size, where style 1 is Font.BOLD.
        assertEquals("Arial,1,12", DOOCSParameter.getDoocsFont(new Font("Arial", Font.BOLD, 12)));
        assertEquals(new Font("Arial", Font.BOLD, 12), DOOCSParameter.convertToFont("Arial,1,12"));
        assertEquals("1,2,3,4", DOOCSParameter.getDoocsBounds(DOOCSParameter.convertToBounds("1,2,3,4")));
        assertNull(DOOCSParameter.convertToBounds("1,2,3"));
        assertEquals(new Dimension(5, 6), DOOCSParameter.convertToSize(DOOCSParameter.getDoocsSize(new Dimension(5, 6))));
        assertNull(DOOCSParameter.convertToSize("5"));
        // correct escapes the XML special characters and turns a newline into a space. With false,
        // it keeps the newline.
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; d", DOOCSParameter.correct("a <b> & \"c\"\nd"));
        assertEquals("x\ny", DOOCSParameter.correct("x\ny", false));
        assertEquals("", DOOCSParameter.correct(null));
    }

    @Test
    void fileIsCachedFoundBesideItsLayoutAndMissesGiveNothing() {
        // Clearing the cache first keeps entries from other tests out of the identity check below.
        DoocsCache.getInstance().clear();
        StartParameters.getInstance().setHttpRepository(new File("stubs").toURI().toString());
        // a file found by its path (ExamplesTest fetches one from the repository)
        JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath("src/main/resources/examples/register.xml", null);
        // The file info is cached under its base name, so a second lookup returns the same object.
        assertSame(fInfo, DoocsCache.getInstance().getFileInfo("register.xml"));
        // a relative name beside a layout from the repository
        editor.EditorPanel panel = new editor.EditorPanel();
        assertTrue(panel.open(DOOCSParameter.getDoocsFilePath("/svn/examples/overview.xml", null)));
        // A relative name passed with a component is resolved beside that component's layout,
        // which was loaded from the repository.
        fInfo = DOOCSParameter.getDoocsFilePath("docu/maennchen.md", (DOOCSComponent) panel.getComponent(0));
        assertTrue(fInfo.buf.toString().startsWith("# The maennchen panel"), fInfo.filepath);

        JSVNFileInfo missing = DOOCSParameter.getDoocsFilePath("/svn/none/missing.xml", null);
        // A name that is missing from the repository still yields an info object, but without
        // content. With no repository set, lookup gives null.
        assertNull(missing.buf);
        StartParameters.getInstance().setHttpRepository(null);
        assertNull(DOOCSParameter.getDoocsFilePath("/svn/none/other.xml", null));
        assertNull(DOOCSParameter.getDoocsFilePath("", null));
        DoocsCache.getInstance().clear();
    }

    @Test
    void dataOpEvaluatesJavaScriptWithGlobalValues() throws InterruptedException {
        assertEquals("5.0", DOOCSParameter.evaluateDataOp("5.0", null, null, null));
        // A null or blank operation returns the value unchanged.
        assertEquals("5.0", DOOCSParameter.evaluateDataOp("5.0", null, " ", null));

        // ${VALUE} is resolved against the background address; its first use starts the monitor
        String result = DOOCSParameter.evaluateDataOp("5.0", "TEST.FAC/DEV1/LOC1/", "$adr+${VALUE}", null);
        // Retries for up to 50 × 100 ms while the newly started monitor has no value yet and the
        // script fails.
        for (int i = 0; i < 50 && result.startsWith("JavaScriptException"); i++) {
            Thread.sleep(100);
            result = DOOCSParameter.evaluateDataOp("5.0", "TEST.FAC/DEV1/LOC1/", "$adr+${VALUE}", null);
        }
        assertEquals(47f, Float.parseFloat(result));

        String unknown = DOOCSParameter.evaluateDataOp("5.0", null, "${TEST.FAC/NO/SUCH/PROP}", null);
        for (int i = 0; i < 50 && unknown.contains("no value yet"); i++) {
            Thread.sleep(100);
            unknown = DOOCSParameter.evaluateDataOp("5.0", null, "${TEST.FAC/NO/SUCH/PROP}", null);
        }
        // Once the unknown address has answered, its error message is reported instead of "no
        // value yet".
        assertTrue(unknown.startsWith("JavaScriptException: TEST.FAC/NO/SUCH/PROP: ill. address"), unknown);
    }
}
