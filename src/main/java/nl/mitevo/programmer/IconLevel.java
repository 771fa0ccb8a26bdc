/*
 * Severity attached to each log message that ProfileBurner emits.
 */
package nl.mitevo.programmer;

public enum IconLevel {
    Info,
    Warn,
    Success,
    Error
}
