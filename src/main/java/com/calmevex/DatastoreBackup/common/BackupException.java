/*
 * An unchecked backup error whose message carries only a number, the ErrorCode's ordinal plus
 * 1000: WRITE_TO_BLOB_FILE reports #1000 and INCOMPATIBLE_FILE_VERSION #1003, so reordering the
 * constants changes the numbers.
 */
package com.calmevex.DatastoreBackup.common;

@SuppressWarnings("serial")
public final class BackupException extends RuntimeException {

    public static enum ErrorCode {

        WRITE_TO_BLOB_FILE,
        WRITE_FILE_VERSION,
        READ_FILE_VERSION,
        INCOMPATIBLE_FILE_VERSION
    }

    public BackupException(ErrorCode errorCode) {
        super(String.format("DatastoreBackup RunTime Exception #%d", errorCode.ordinal() + 1000));
    }
}
