/*
 * Checked exception that carries the needed free-space amount passed to its constructor.
 */
package com.syvirex.dmp.utils.network;

public final class InsufficientStorageException extends Exception {
    public final long needFreeSpace;

    public InsufficientStorageException(long need) {
        this.needFreeSpace = need;
    }
}
