package by.pellevan.med;

class SayMed$12
implements Runnable {
    SayMed$12() {
    }

    @Override
    public void run() {
        // Runs showInterstitial on the manager singleton when the task executes.
        SayMed.getInstance().showInterstitial();
    }
}
