/*
 * JUnit 3 tests for PreprocessorFilterReader. End-to-end tests filter fixed sample texts with
 * first defined as yes and compare the whole output. Unit tests drive the protected scanning
 * helpers through the TestIfElseEndFilter subclass, then check the buffer content, the scanned
 * count, the next character scanned and the next character returned. The _IFON samples leave the
 * if part outside any comment and the _IFOFF samples put it inside one; with first defined, every
 * OFF sample must come out as its ON twin.
 */
package org.intellij.ant.test;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.tools.ant.types.Parameter;
import org.intellij.ant.PreprocessorFilterReader;

public class PreprocessorFilterReaderTest extends TestCase {

    private String input;
    private String expectedOutput;
    
    /**
     * Set by the tests that check the filter's state afterwards through assertFilterState.
     */
    private TestIfElseEndFilter filter;
    
    public static final String IF_IFON_WITH_SPACE =
            "head               \n" +
            "/*@if first@*/     \n" +
            "   IF              \n" +
            "/*@end@*/          \n" +
            "tail               \n";

    public static final String IF_IFOFF_WITH_SPACE =
            "head               \n" +
            "/*@if first@       \n" +
            "   IF              \n" +
            "  @end@*/          \n" +
            "tail               \n";

    public static final String IF_IFON_WITHOUT_SPACE =
            "head\n" +
            "/*@if first@*/\n" +
            "   IF\n" +
            "/*@end@*/\n" +
            "tail\n";

    public static final String IF_IFOFF_WITHOUT_SPACE =
            "head\n" +
            "/*@if first@\n" +
            "   IF\n" +
            "  @end@*/\n" +
            "tail\n";

    public static final String IFELSE_IFON =
            "head               \n" +
            "/*@if first@*/     \n" +
            "   IF              \n" +
            "/*@else@           \n" +
            "   ELSE            \n" +
            "  @end@*/          \n" +
            "tail               \n";

    public static final String IFELSE_IFOFF =
            "head               \n" +
            "/*@if first@       \n" +
            "   IF              \n" +
            "  @else@*/         \n" +
            "   ELSE            \n" +
            "/*@end@*/          \n" +
            "tail               \n";



    public void testRead_EmptyString() throws Exception {
        assertReadOutputOk("", "");
    }



    public void testRead_NoReplacement() throws Exception {

        String input =
            "This doesn't contain any preprocessing instruction\n"
                + "The output should be identical to the input";

        assertReadOutputOk(input, input);

    }

    public void testRead_1IfWithSpace_IfOn_OptionOn() throws Exception {

        assertReadOutputOk(IF_IFON_WITH_SPACE, IF_IFON_WITH_SPACE);

    }

    public void testRead_1IfWithSpace_IfOff_OptionOn() throws Exception {

        assertReadOutputOk(IF_IFOFF_WITH_SPACE, IF_IFON_WITH_SPACE);

    }

    public void testRead_1IfWithoutSpace_On_OptionOn() throws Exception {

        assertReadOutputOk(IF_IFON_WITHOUT_SPACE, IF_IFON_WITHOUT_SPACE);

    }

    public void testRead_1IfWithoutSpace_IfOff_OptionOn() throws Exception {

        assertReadOutputOk(IF_IFOFF_WITHOUT_SPACE, IF_IFON_WITHOUT_SPACE);

    }

    public void testRead_1IfElseIfOn_OptionOn() throws Exception {

        assertReadOutputOk(IFELSE_IFON, IFELSE_IFON);

    }
    public void testRead_1IfElseIfOff_OptionOn() throws Exception {

        assertReadOutputOk(IFELSE_IFOFF, IFELSE_IFON);

    }
    
    /**
     * Three blocks in one stream check that the state returns to OUTSIDE_IF after each end marker
     * and that text between blocks passes through unchanged.
     */
    public void testRead_3IfElse() throws Exception {

        input =
            IFELSE_IFOFF +
            "\n something in between \n" +
            IFELSE_IFON +
            "\n something else\n" + 
            IFELSE_IFOFF;
        expectedOutput =
            IFELSE_IFON +
            "\n something in between \n" +
            IFELSE_IFON +
            "\n something else\n" + 
            IFELSE_IFON;

        assertReadOutputOk(input, expectedOutput);

    }

    public void testChain_NoParams_EveryNameUndefined() throws Exception {
        // This filter has no parameters, so the chained reader gets an empty table, every lookup
        // is false, and the ON text must turn into the OFF text.
        Reader chained = new PreprocessorFilterReader().chain(new StringReader(IFELSE_IFON));

        StringBuffer buf = new StringBuffer();
        int ch = -1;

        while ((ch = chained.read()) != -1) {
            buf.append((char) ch);
        }

        Assert.assertEquals("filtered output", IFELSE_IFOFF, buf.toString());
    }

    private void assertReadOutputOk(String input, String expectedOutput) throws IOException {
        TestIfElseEndFilter filter =
            new TestIfElseEndFilter(new StringReader(input));


        // Defines first as "yes", one of the three values counted as defined.
        Parameter parameter = new Parameter();

        parameter.setType("define");
        parameter.setName("first");
        parameter.setValue("yes");
        filter.setParameters(new Parameter[] { parameter });

        StringBuffer buf = new StringBuffer();
        int ch = -1;

        // read() returns -1 only once the end-of-stream character buffered earlier reaches the
        // front.
        while ((ch = filter.read()) != -1) {
            buf.append((char) ch);
        }

        Assert.assertEquals("filtered output", expectedOutput, buf.toString());
    }
    
    public void testIsVariableCharacter() throws Exception {
        assertIsVariableCharacterResult(true, 'a');
        assertIsVariableCharacterResult(true, 'A');
        assertIsVariableCharacterResult(true, 'z');
        assertIsVariableCharacterResult(true, 'Z');
        assertIsVariableCharacterResult(true, '0');
        assertIsVariableCharacterResult(true, '9');
        assertIsVariableCharacterResult(true, '_');
        assertIsVariableCharacterResult(true, '.');
        assertIsVariableCharacterResult(false, '@');
        assertIsVariableCharacterResult(false, ' ');
    }

    private void assertIsVariableCharacterResult(boolean expectedResult, char character) {
        Assert.assertEquals("" + character, expectedResult, new TestIfElseEndFilter().isVariableCharacter(character));
    }

    public void testReadStringIfEqual_ExactMatch() throws Exception {
        // "12345" matches in full: the buffer holds all five characters, five are scanned, the
        // next scan reads end of stream, and read() still returns '1'.
        assertReadStringIfEqualOk(true, "12345", "12345".length(), (char) -1 , '1', "12345", "12345"); 
    }
    
    public void testReadStringIfEqual_ExactMatchWildcard() throws Exception {
        assertReadStringIfEqualOk(true, "12345", "12345".length(), (char) -1 , '1', "12345", "??345"); 
    }
    
    public void testReadStringIfEqual_PartialMatch() throws Exception {
        // The fourth character '-' fails against '4', so "123-" stays buffered with nothing
        // scanned.
        assertReadStringIfEqualOk(false, "123-", 0, '1', '1', "123-567890", "12345"); 
    }

    public void testReadStringIfEqual_PartialMatchWildcard() throws Exception {
        assertReadStringIfEqualOk(false, "123-", 0, '1', '1', "123-567890", "??345"); 
    }

    public void testReadStringIfEqual_TotalMismatch() throws Exception {
        // The first character '2' fails against '1', so only "2" has been read.
        assertReadStringIfEqualOk(false, "2", 0, '2', '2', "2345", "12345"); 
    }

    public void testReadStringIfEqual_TotalMismatchWildcard() throws Exception {
        // The two wildcards accept "23", then '4' fails against '3', so "234" stays buffered.
        assertReadStringIfEqualOk(false, "234", 0, '2', '2', "2345", "??345"); 
    }

    private void assertReadStringIfEqualOk(
            boolean expectedResult,
            String expectedReadAheadBufferContent,
            int expectedNextBufferedReadInIndex,
            char expectedNextReadIn,
            char expectedNextReadOut,
            String input,
            String stringToLookFor) throws IOException {
        
        filter = new TestIfElseEndFilter(new StringReader(input));
        
        Assert.assertEquals("result", 
                expectedResult,
                filter.readStringIfEqual(stringToLookFor));
        assertFilterState(expectedReadAheadBufferContent, expectedNextBufferedReadInIndex, expectedNextReadIn, expectedNextReadOut);
    }

    private void assertFilterState(String expectedReadAheadBufferContent, int expectedNextBufferedReadInIndex,
            char expectedNextReadIn, char expectedNextReadOut) throws IOException {

        Assert.assertEquals("buf content",
                expectedReadAheadBufferContent,
                filter.getReadAheadBuffer().toString());

        Assert.assertEquals("nextReadInIndex",
                expectedNextBufferedReadInIndex,
                filter.getNextBufferedReadInIndex());

        // With nothing scanned, readCharIn takes the front of the buffer, or reads from the input
        // when the buffer is fully scanned.
        Assert.assertEquals("next char read in",
                expectedNextReadIn,
                (char) filter.readCharIn());

        // Since the scanned count is now above zero, read() skips the state machine and returns
        // the buffer's first character.
        Assert.assertEquals("next char read out",
                expectedNextReadOut,
                (char) filter.read());
    }
    
    public void testReadCharIn_NoBufferedChar() throws Exception {
        filter = new TestIfElseEndFilter(new StringReader("test"));

        Assert.assertEquals("result",
                (int) 't',
                filter.readCharIn());
    }
    
    public void testReadCharIn_BufferedChar() throws Exception {
        filter = new TestIfElseEndFilter(new StringReader("test"));
        // A character put straight into the buffer is served before anything from the reader.
        filter.getReadAheadBuffer().append("1");
        
        Assert.assertEquals("result",
                (int) '1',
                filter.readCharIn());
    }

    public void testReadVariable_ExactMatch() throws Exception {
        filter = new TestIfElseEndFilter(new StringReader("test"));

        Assert.assertEquals("result", "test", filter.readVariable());
        assertFilterState("test" + ((char) -1), "test".length(), (char) -1 , 't');
    }

    public void testReadVariable_MatchPlusMore() throws Exception {
        filter = new TestIfElseEndFilter(new StringReader("test-123"));

        Assert.assertEquals("result", "test", filter.readVariable());
        // The '-' ends the name and stays buffered unscanned, so it is the next character scanned.
        assertFilterState("test-", "test".length(), '-' , 't');
    }

    /**
     * Redeclaring the protected members in the test's package lets the enclosing test call them
     * and read the buffer and the scanned count.
     */
    class TestIfElseEndFilter extends PreprocessorFilterReader {
        
        public StringBuffer getReadAheadBuffer() {
            return readAheadBuffer;
        }

        public TestIfElseEndFilter() {
            super();
        }

        public TestIfElseEndFilter(Reader in) {
            super(in);
        }

        protected boolean readStringIfEqual(String s) throws IOException {
            return super.readStringIfEqual(s);
        }

        protected boolean isVariableCharacter(int ch) {
            return super.isVariableCharacter(ch);
        }

        protected String readVariable() throws IOException {
            return super.readVariable();
        }

        protected int readCharIn() throws IOException {
            return super.readCharIn();
        }

        public int getNextBufferedReadInIndex() {
            return nextBufferedReadInIndex;
        }
    }
}
