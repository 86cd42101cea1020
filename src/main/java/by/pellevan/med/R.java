package by.pellevan.med;

public final class R {
    private R() {}
}
