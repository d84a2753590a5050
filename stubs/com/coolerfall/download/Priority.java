// Stand-in for com.coolerfall.download (not served by any registry): order in which queued
// downloads start.
package com.coolerfall.download;

public enum Priority {
    LOW, NORMAL, HIGH
}
