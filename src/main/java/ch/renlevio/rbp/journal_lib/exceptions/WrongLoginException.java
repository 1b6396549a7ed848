/*
 * JournalException subtype without a message, so callers can catch it separately.
 */
package ch.renlevio.rbp.journal_lib.exceptions;

public class WrongLoginException extends JournalException {
    public WrongLoginException() {}
}
