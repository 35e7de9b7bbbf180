package de.welvalor.telnet;

public class ScriptHandler {

    private int matchIndex;
    private byte[] pattern;
    private boolean matched = true;


    public boolean match(byte[] input, int length) {
        // Also true before any setup. A null pattern leaves the previous state in place.
        if (matched) return true;

        for (int i = 0; !matched && (i < length); i++) {
            if (input[i] == pattern[matchIndex]) {
                // matchIndex persists between calls, so a pattern split across two buffers still
                // matches.
                matchIndex++;
                if (matchIndex >= pattern.length) {
                    matched = true;
                    return true;
                }
            } else {
                matchIndex = 0;
            }
        }
        return false;
    }



    public void setup(String pattern) {
        if (pattern == null) return;

        this.pattern = pattern.getBytes();
        matchIndex = 0;
        matched = false;
    }



}
