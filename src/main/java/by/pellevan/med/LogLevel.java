package by.pellevan.med;

/**
 * Declaration order is severity order: ConsoleLog drops what is below its level.
 */
public enum LogLevel {
    Info,
    Warning,
    Error
}
