package net.ralsania.corej.core.exec;

/**
 * The components of an ISO 8601 date or date-time as written; {@code -1} marks a component that is absent or written
 * as a {@code -} placeholder ({@code 2003---15} has no month).
 */
public record IsoDateComponents(int year, int month, int day, int hour, int minute, int second) {
}
