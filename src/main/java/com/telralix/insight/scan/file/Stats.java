/*
 * Counters for a single scan call. They are AtomicLong so that concurrent workers can bump them
 * without a lock; the fields are package-private and are read directly.
 */
package com.telralix.insight.scan.file;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of one scan call, added to the scan summary when the call ends.
 */
class Stats {
    final AtomicLong files = new AtomicLong();
    final AtomicLong classFiles = new AtomicLong();
    final AtomicLong archives = new AtomicLong();
    final AtomicLong directories = new AtomicLong();
    final AtomicLong inaccessibleFiles = new AtomicLong();
    final AtomicLong errorCount = new AtomicLong();
}
