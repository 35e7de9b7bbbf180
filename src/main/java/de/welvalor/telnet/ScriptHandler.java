package de.welvalor.telnet;

import java.util.Arrays;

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
                // The bytes matched so far are pattern[0..matchIndex); fall back to the longest of
                // their tails that, followed by this byte, starts the pattern again.
                int k = matchIndex;
                while (k > 0 && (pattern[k - 1] != input[i] || !Arrays.equals(Arrays.copyOf(pattern, k - 1),
                        Arrays.copyOfRange(pattern, matchIndex - k + 1, matchIndex))))
                    k--;
                matchIndex = k;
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
