/*
 * Checked base exception for the journal library, with or without a message.
 */
package ch.renlevio.rbp.journal_lib.exceptions;

public class JournalException extends Exception {
    public JournalException(){}
    public JournalException(String message) {
        super(message);
    }
}
