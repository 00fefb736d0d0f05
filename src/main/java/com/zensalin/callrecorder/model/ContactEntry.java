package com.zensalin.callrecorder.model;

/**
 * An audio output format with its encoder and the label shown for it.
 */
public class ContactEntry {
    public int outputFormat;
    public int audioEncoder;
    public String label;

    public ContactEntry(int outputFormat, int audioEncoder, String label) {
        this.outputFormat = outputFormat;
        this.audioEncoder = audioEncoder;
        this.label = label;
    }
}
