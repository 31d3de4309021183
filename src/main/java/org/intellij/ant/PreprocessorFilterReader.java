package org.intellij.ant;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import org.apache.tools.ant.filters.BaseParamFilterReader;
import org.apache.tools.ant.filters.ChainableReader;
import org.apache.tools.ant.types.Parameter;

public class PreprocessorFilterReader extends BaseParamFilterReader implements ChainableReader {
    

    public static final int IF_VARIABLE = 1;

    public static final int IF_CLOSING = 2;

    public static final int OUTSIDE_IF = 0;

    public static final int ELSE = 4;

    public static final int END = 9;
    
    protected int state = OUTSIDE_IF;

    /**
     * Result of the latest if's variable lookup, kept until its end marker so the else and end
     * markers can use it or its negation.
     */
    protected boolean conditionTrue;

    /**
     * Number of characters at the front of readAheadBuffer already scanned and not yet returned;
     * it is also the position from which readCharIn takes the next buffered character.
     */
    protected int nextBufferedReadInIndex = 0;

    /**
     * Characters taken from the wrapped reader but not yet returned; end of stream is appended as
     * (char) -1.
     */
    protected StringBuffer readAheadBuffer = new StringBuffer();
    
    /**
     * Maps each defined name to its value; chain() hands the same table to the new filter.
     */
    private Hashtable variables = new Hashtable();


    public PreprocessorFilterReader() {
        super();
    }


    public PreprocessorFilterReader(final Reader in) {
        super(in);
    }


    public int read() throws IOException {
        ensureInitialized();

        // Scan only once every scanned character has been returned, so a marker always starts at
        // buffer index 0 and rewrites never touch output already handed out.
        if (isBufferEmptyOfProcessedCharacters()) {
            switch (state) {

                case OUTSIDE_IF:
                    if (readStringIfEqual("/*@if ")) {
                        String varName = readVariable();

                        conditionTrue = isVariableDefined(varName);
                        state = IF_CLOSING;
                    } else {
                        readCharIn();
                    }
                    break;

                case IF_CLOSING:
                    if (readStringIfEqual("@??")) {
                        handleCommentBlockClosing(conditionTrue);
                        state = ELSE;
                    } else {
                        readCharIn();
                    }
                    break;

                case ELSE:
                    // The end marker is tried first; characters read by a failed attempt stay
                    // buffered and are read again by the else attempt.
                    if (readStringIfEqual("??@end@??")) {
                        handleCommentBlockOpening(conditionTrue);
                        state = OUTSIDE_IF;
                    } else if (readStringIfEqual("??@else@??")) {
                        handleCommentBlockOpening(conditionTrue);
                        handleCommentBlockClosing(!conditionTrue);
                        state = END;
                    } else {
                        readCharIn();
                    }
                    break;

                case END:
                    if (readStringIfEqual("??@end@??")) {
                        handleCommentBlockOpening(!conditionTrue);
                        state = OUTSIDE_IF;
                    } else {
                        readCharIn();
                    }
                    break;
            }
        }

        return nextReadOut();
    }

    private void handleCommentBlockClosing(final boolean comment) {
        if (comment) {
            closeCommentBlock();
        } else {
            clearCommentBlockClosing();
        }
    }

    private void handleCommentBlockOpening(final boolean comment) {
        if (comment) {
            openCommentBlock();
        } else {
            clearCommentBlockOpening();
        }
    }

    /**
     * Spaces of the same width keep the line's columns unchanged.
     */
    private void clearCommentBlockClosing() {
        if (isStringAtEndOfBufferEqual("*/")) {
            replaceStringAtEndOfBuffer("  ");
        }
    }

    private void clearCommentBlockOpening() {
        if (isStringAtBeginningOfBufferEqual("/*")) {
            replaceStringAtBeginningOfBuffer("  ");
        }
    }

    private void openCommentBlock() {
        if (isStringAtBeginningOfBufferEqual("  ")) {
            replaceStringAtBeginningOfBuffer("/*");
        } else if (!isStringAtBeginningOfBufferEqual("/*")) {
            insertStringAtIndexOfBuffer(2, "/*");
        }
    }

    private void closeCommentBlock() {
        if (isStringAtEndOfBufferEqual("  ")) {
            replaceStringAtEndOfBuffer("*/");
        } else if (!isStringAtEndOfBufferEqual("*/")) {
            insertStringAtIndexOfBuffer(-2, "*/");
        }
    }

    private boolean isBufferEmptyOfProcessedCharacters() {
        return nextBufferedReadInIndex == 0;
    }

    /**
     * A missing name or a null value yields false, because equalsIgnoreCase returns false for
     * null.
     */
    private boolean isVariableDefined(final String var) {
        String value = (String) variables.get(var);
        boolean varDefined = "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) ||
            "true".equalsIgnoreCase(value);
        
        debug("var '" + var + "' is " + (varDefined ? "" : "not ") + "defined");
        
        return varDefined;
    }

    private void replaceStringAtBeginningOfBuffer(final String substitute) {
        int bufLen = readAheadBuffer.length();

        // A buffer shorter than the substitute is left unchanged.
        if (substitute.length() <= bufLen) {
            readAheadBuffer.replace(0, substitute.length(), substitute);
        }
    }

    // A negative position counts back from the end of the buffer.
    private void insertStringAtIndexOfBuffer(final int pos, final String str) {
        int bufLen = readAheadBuffer.length();
        int rpos = pos;
        if (pos < 0) {
            rpos += bufLen;
        }
        // Positions past the end are ignored; e.g. pos -2 with length 3 inserts at index 1.
        if (rpos <= bufLen) {
            readAheadBuffer.insert(rpos, str);
        }
    }

    private boolean isStringAtBeginningOfBufferEqual(final String s) {
        if (s.length() > readAheadBuffer.length()) {
            return false;
        }
        return s.equals(readAheadBuffer.substring(0, s.length()));
    }

    protected String readVariable() throws IOException {
        StringBuffer buf = new StringBuffer();
        char c;

        while ((c = (char) readCharIn()) != -1) {
            if (!isVariableCharacter(c)) {
                nextBufferedReadInIndex--;
                break;
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    protected boolean isVariableCharacter(final int ch) {
        char c = (char) ch;
        return Character.isDigit(c) || Character.isLowerCase(c) ||
            Character.isUpperCase(c) || c == '_' || c == '.';
    }

    private int nextReadOut() throws IOException {
        int ch = -1;
        // Scanned characters are returned in order from the front of the buffer, and each one
        // returned lowers the scanned count by one.
        if (nextBufferedReadInIndex > 0) {
            ch = readAheadBuffer.charAt(0);
            debug("reading out from buffer '" + (char) ch + "' " +
                   (nextBufferedReadInIndex - 1) + " still left");
            // end of stream was stored in the buffer as (char) -1
            if (ch == (char) -1) {
                ch = -1;
            }
            nextBufferedReadInIndex--;
            readAheadBuffer.deleteCharAt(0);
        } else {
            ch = in.read();
            debug("reading out from reader '" + (char) ch + "'");
        }

        return ch;
    }

    private void replaceStringAtEndOfBuffer(final String substitute) {
        int bufLen = readAheadBuffer.length();
        if (substitute.length() <= bufLen) {
            readAheadBuffer.replace(bufLen - substitute.length(), bufLen, substitute);
        }
    }

    private boolean isStringAtEndOfBufferEqual(final String s) {
        if (s.length() > readAheadBuffer.length()) {
            return false;
        }

        String lastString = readAheadBuffer.substring(readAheadBuffer.length() - s.length());
        return s.equals(lastString);
    }

    // '?' in the pattern matches any character.
    protected boolean readStringIfEqual(final String s) throws IOException {
        // On a mismatch the scanned count is restored, but every character read stays in the
        // buffer, so later scans and reads get it again.
        int savedNextReadInIndex = nextBufferedReadInIndex;
        
        for (int i = 0; i < s.length(); i++) {
            char expectedChar = s.charAt(i);
            int charRead = readCharIn();

            // '?' also matches end of stream; any other pattern character never equals -1.
            if (expectedChar != '?' && expectedChar != charRead) {
                debug("'" + readAheadBuffer.toString() + "' doesn't match '" + s + "'");

                nextBufferedReadInIndex = savedNextReadInIndex;
                return false;
            }
        }

        debug("'" + readAheadBuffer.toString() + "' matches '" + s + "'");

        return true;
    }

    protected int readCharIn() throws IOException {
        int ch = -1;
        // Buffered but unscanned characters are served first; only when the buffer is fully
        // scanned is a new character read and appended.
        if (doesBufferContainCharsToBeRead()) {
            ch = readAheadBuffer.charAt(nextBufferedReadInIndex);
            debug("read in from buffer '" + (char) ch + "'");
        } else {
            ch = in.read();
            readAheadBuffer.append((char) ch);
            debug("read in from reader '" + (char) ch + "'");
        }

        nextBufferedReadInIndex++;
        return ch;
    }

    private boolean doesBufferContainCharsToBeRead() {
        return readAheadBuffer.length() != nextBufferedReadInIndex;
    }

    private void ensureInitialized() {
        // Uses the initialized flag of BaseParamFilterReader, so the parameters are loaded into
        // the table once, on the first read().
        if (!getInitialized()) {
            initialize();
            setInitialized(true);
        }
    }

    private void setVariables(final Hashtable var) {
        variables = var;
    }

    private final Hashtable getVariables() {
        return variables;
    }

    public final Reader chain(final Reader rdr) {
        // The new filter gets the same variables table, not a copy, and is marked initialized so
        // it never loads parameters of its own.
        PreprocessorFilterReader newFilter = new PreprocessorFilterReader(rdr);
        newFilter.setVariables(getVariables());
        newFilter.setInitialized(true);
        return newFilter;
    }

    private final void initialize() {
        Parameter[] params = getParameters();
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            final Parameter param = params[i];
            // Only parameters of type "define" are stored; a null array or null entries are
            // skipped.
            if (param != null && "define".equals(param.getType())) {
                String name = param.getName();
                String value = param.getValue();
                variables.put(name, value);
            }
        }
    }

    private void debug(String message) {
    }

}
