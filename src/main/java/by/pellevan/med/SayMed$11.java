package by.pellevan.med;

class SayMed$11
implements Runnable {
    SayMed$11() {
    }

    @Override
    public void run() {
        // Runs stopInterstitialFetching on the manager singleton when the task executes.
        SayMed.getInstance().stopInterstitialFetching();
    }
}
