/*
 * Doubling interval that falls back to the minimum after reaching the maximum.
 */
package by.pellevan.med.common;

public final class ExpInterval {
    private long _currentInterval;
    private final long _minInterval;
    private final long _maxInterval;

    public ExpInterval(long minInterval, long maxInterval) {
        _currentInterval = minInterval;
        _minInterval = minInterval;
        _maxInterval = maxInterval;
    }

    public void advance() {
        // Example: min 1000 and max 5000 give 1000, 2000, 4000, 8000, then 1000.
        _currentInterval = _currentInterval < _maxInterval ? _currentInterval * 2 : _minInterval;
    }

    public long getInterval() {
        return _currentInterval;
    }

    public void reset() {
        _currentInterval = _minInterval;
    }
}
