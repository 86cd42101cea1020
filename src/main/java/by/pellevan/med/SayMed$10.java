package by.pellevan.med;

class SayMed$10
implements Runnable {
    SayMed$10() {
    }

    @Override
    public void run() {
        // Runs fetchInterstitial on the manager singleton when the task executes.
        SayMed.getInstance().fetchInterstitial();
    }
}
