package by.pellevan.med.mediation;

import by.pellevan.med.LineItem;

import java.util.List;

/**
 * A waterfall's line items, in the order they are tried.
 */
public final class WaterfallData {
    private final String _id;
    private final List<LineItem> _lineItems;

    public WaterfallData(String id, List<LineItem> lineItems) {
        _id = id;
        _lineItems = lineItems;
    }

    public String getId() {
        return _id;
    }

    public List<LineItem> getLineItems() {
        return _lineItems;
    }
}
