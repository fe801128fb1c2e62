package com.fendefen.countdown.models;

import org.joda.time.DateTime;

/**
 * One cloud backup slot: whether it holds a backup, the stored file's name and when it was made.
 */
public class BackupSlot {
    public boolean isUsed;
    public String file;
    public DateTime timestamp;
    /** The slot number, from 1. */
    public int number;
}
