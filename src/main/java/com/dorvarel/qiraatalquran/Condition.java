package com.dorvarel.qiraatalquran;

/**
 * Condition that can be checked for readiness.
 */
public interface Condition {
    /**
     * Check if condition is ready to proceed
     * 
     * @return true if ready to proceed, false otherwise
     */
    boolean isReady();
}
