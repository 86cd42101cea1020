/*
 * Each public event method captures its arguments in an Event and hands it to fire. Called off the
 * handler's thread, fire reposts itself to that thread. There it delivers to a snapshot of the
 * listener list. Listeners are placed in priority order when added, so delivery just walks the
 * list. An event fired on the handler's thread is delivered at once, while one fired elsewhere
 * waits in the handler's queue behind whatever is already posted.
 */
package by.pellevan.med.mediation;

import android.os.Looper;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.log.ServerLog;

import java.util.ArrayList;

/**
 * Passes each waterfall and show event to every listener, in priority order (lower first, then
 * in the order added), on the handler's thread. A listener that throws is logged and the rest
 * still hear the event.
 */
public final class WaterfallBus {
    /**
     * Every event, with nothing done by default, so a listener overrides only what it needs.
     */
    public abstract static class Listener {
        public void onItemAttempt(LineItem lineItem) {
        }

        public void onItemReady(LineItem lineItem) {
        }

        public void onItemNoFill(LineItem lineItem) {
        }

        public void onItemError(LineItem lineItem, int error, String message) {
        }

        public void onItemExpired(LineItem lineItem) {
        }

        public void onWaterfallFailed(String waterfallId, int error, String message) {
        }

        public void onShowRequested(LineItem lineItem) {
        }

        public void onShowStarted(LineItem lineItem) {
        }

        public void onShowFailed(LineItem lineItem, int error, String message) {
        }

        public void onClick(LineItem lineItem) {
        }

        public void onRewarded(LineItem lineItem) {
        }

        public void onDismissed(LineItem lineItem) {
        }
    }

    /**
     * One event with its arguments bound, so fire can make the same call on each listener in turn.
     */
    private interface Event {
        void deliver(Listener listener);
    }

    /**
     * Pairs a listener with its priority; the entry list stays sorted by priority, with ties in
     * the order they were added.
     */
    private static final class Entry {
        final int priority;
        final Listener listener;

        Entry(int priority, Listener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }

    private final MedHandler _handler;
    private final ServerLog _serverLog;
    /**
     * Locked on itself both when addListener inserts and when fire takes its copy.
     */
    private final ArrayList<Entry> _entries = new ArrayList<Entry>();

    public WaterfallBus(MedHandler handler, ServerLog serverLog) {
        _handler = handler;
        _serverLog = serverLog;
    }

    /**
     * A listener already added is not added again, whatever its priority.
     */
    public void addListener(int priority, Listener listener) {
        synchronized (_entries) {
            int index = 0;
            for (Entry entry : _entries) {
                // Compared by identity: the same object is ignored even with a new priority, while
                // a distinct but equal object is still added.
                if (entry.listener == listener) {
                    return;
                }
                // Counts the entries whose priority is at most the new one, which in a sorted list
                // is the slot after all of them; for priorities 0, 5, 5, 10, adding 5 gives index
                // 3, after both 5s and before 10.
                if (entry.priority <= priority) {
                    index++;
                }
            }
            _entries.add(index, new Entry(priority, listener));
        }
    }

    private void fire(final Event event) {
        // Loopers are compared by identity; the whole event is reposted, so listeners are only
        // ever called on the handler's thread.
        if (Looper.myLooper() != _handler.getLooper()) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    fire(event);
                }
            });
            return;
        }
        final ArrayList<Entry> entries;
        synchronized (_entries) {
            // Copied under the lock so a listener added during delivery cannot disturb the loop;
            // it hears only later events.
            entries = new ArrayList<Entry>(_entries);
        }
        for (Entry entry : entries) {
            // Only Exception is caught, so an Error still escapes and the remaining listeners miss
            // the event; the log names the listener's simple class name.
            try {
                event.deliver(entry.listener);
            } catch (Exception e) {
                _serverLog.logException(e, entry.listener.getClass().getSimpleName());
            }
        }
    }

    /**
     * Each method below builds one Event over its final arguments, so every listener receives the
     * same values.
     */
    public void onItemAttempt(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemAttempt(lineItem);
            }
        });
    }

    public void onItemReady(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemReady(lineItem);
            }
        });
    }

    public void onItemNoFill(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemNoFill(lineItem);
            }
        });
    }

    public void onItemError(final LineItem lineItem, final int error, final String message) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemError(lineItem, error, message);
            }
        });
    }

    public void onItemExpired(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemExpired(lineItem);
            }
        });
    }

    public void onWaterfallFailed(final String waterfallId, final int error, final String message) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onWaterfallFailed(waterfallId, error, message);
            }
        });
    }

    public void onShowRequested(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onShowRequested(lineItem);
            }
        });
    }

    public void onShowStarted(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onShowStarted(lineItem);
            }
        });
    }

    public void onShowFailed(final LineItem lineItem, final int error, final String message) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onShowFailed(lineItem, error, message);
            }
        });
    }

    public void onClick(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onClick(lineItem);
            }
        });
    }

    public void onRewarded(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onRewarded(lineItem);
            }
        });
    }

    public void onDismissed(final LineItem lineItem) {
        fire(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onDismissed(lineItem);
            }
        });
    }
}
