/*
 * Splits character input into lines that keep their terminators, reading one character ahead so
 * that CR LF is returned as a single ending.
 */
package com.fendenex.common.util;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads lines while keeping their line terminators (CR, LF or CR LF).
 */
public class LineReader {

    // 256 means no character has been read ahead yet
    private int current;
    private final BufferedReader br;

    {
        current = 256;
    }

    public LineReader(BufferedReader br) {
        this.br = br;
    }

    /**
     * Returns null at end of stream. After a lone CR, the next character stays in current for the
     * next call, so "a\rb" gives "a\r" and then "b".
     */
    public String readLine()
    throws IOException
    {
        if (current == 256)
            current = br.read();
        if (current < 0)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append((char) current);
        if (current != '\r' && current != '\n') {
            while (0 <= (current = br.read()) && current != '\r' && current != '\n')
                sb.append((char) current);
            if (current < 0)
                return sb.toString();
            sb.append((char) current);
        }
        if (current == '\r') {
            current = br.read();
            if (current != '\n')
                return sb.toString();
            sb.append('\n');
        }
        current = 256;
        return sb.toString();
    }
	
    public void close() throws IOException {
    	if(br != null) {
    		br.close();
    	}
    }

}
