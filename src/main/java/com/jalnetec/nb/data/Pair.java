package com.jalnetec.nb.data;

/**
 * Two strings, such as a Wi-Fi capability's category and value.
 */
public class Pair {
    private String first;
    private String second;

    public Pair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
