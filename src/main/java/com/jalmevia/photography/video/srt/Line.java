package com.jalmevia.photography.video.srt;

/** One subtitle cue: its index line, its times in milliseconds and its text. */
public class Line {

    public final String number;
    public final long from;
    public final long to;
    public final String text;

    public Line(String number, long from, long to, String text) {
        this.number = number;
        this.from = from;
        this.to = to;
        this.text = text;
    }
}
